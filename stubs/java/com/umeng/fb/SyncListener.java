/* Stands in for the Umeng feedback SDK (com.umeng.fb, not served): what a sync reports, on the main thread. */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    /** The user's replies the server took in this sync (empty if none, or none could be sent). */
    void onSendUserReply(List<Reply> replyList);

    /** The support staff's replies new to the phone (empty if none). */
    void onReceiveDevReply(List<Reply> replyList);
}
