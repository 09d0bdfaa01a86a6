/*
 * Fills AudioOldActivity's progress bar field from the source view and sets it back to null on
 * unbind; the one-argument constructor uses the window's decor view as the source.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavivio.app.all.R;

public class AudioOldActivity_ViewBinding implements Unbinder {
    private AudioOldActivity target;

    @UiThread
    public AudioOldActivity_ViewBinding(AudioOldActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AudioOldActivity_ViewBinding(AudioOldActivity target, View source) {
        this.target = target;

        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.audio_old_progress, "field 'mProgressBar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioOldActivity target = this.target;
        // A second unbind throws because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgressBar = null;
    }
}
