/* Stands in for the Umeng feedback SDK (com.umeng.fb, not served): the app's entry to its feedback conversation. */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The conversation of this install with the app's support staff, as kept on the phone. */
    public Conversation getDefaultConversation() {
        return Conversation.load(context);
    }
}
