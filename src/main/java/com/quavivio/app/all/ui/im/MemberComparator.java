/*
 * Sorts members using the pinyinHelper of the activity it was given, converting both nicknames on
 * every comparison.
 */
package com.quavivio.app.all.ui.im;

import net.garroria.im.chat.GMChatroomMemberInfo;

import java.util.Comparator;

/** Orders members by the pinyin of their nicknames, ignoring case. */
class MemberComparator implements Comparator<GMChatroomMemberInfo> {
    private final GmSelectAtUserActivity activity;

    MemberComparator(GmSelectAtUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(GMChatroomMemberInfo a, GMChatroomMemberInfo b) {
        return activity.pinyinHelper.getPinyin(a.getNickname())
                .compareToIgnoreCase(activity.pinyinHelper.getPinyin(b.getNickname()));
    }
}
