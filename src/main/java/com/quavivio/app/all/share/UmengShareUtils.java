package com.quavivio.app.all.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityShare;

/**
 * Shares a topic or event: its title, description and link go to the share panel, where the user
 * picks the app to share with. The picture is the one a share card would show; a plain-text share
 * has no place for it.
 */
public class UmengShareUtils {

    /** False when there is nothing to share or no app to share with. */
    public static boolean share(Activity activity, CommunityShare share, Bitmap picture) {
        if (share == null || (TextUtils.isEmpty(share.getUrl()) && TextUtils.isEmpty(share.getTitle()))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{share.getTitle(), share.getDescription(), share.getUrl()}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, share.getTitle()).putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_to)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Shares a topic: its title, text and link (flag, the app's signature, after the text); the
     * short text (content2) goes with the link where the picked app shows one line.
     */
    public static boolean share(Activity activity, String title, String content, String content2, Bitmap picture,
                                String url, String flag) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{title, content, flag, url}) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        if (text.length() == 0) {
            return false;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text.toString()).putExtra(Intent.EXTRA_TITLE, content2);
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_to)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
