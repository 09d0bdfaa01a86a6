/*
 * Fills LocateModeActivity's frame field from a view tree, by default the window's decor view, and
 * clears it on unbind.
 */
package com.quavivio.app.all.ui.devTime;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavivio.app.all.R;

public class LocateModeActivity_ViewBinding implements Unbinder {
    private LocateModeActivity target;

    @UiThread
    public LocateModeActivity_ViewBinding(LocateModeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LocateModeActivity_ViewBinding(LocateModeActivity target, View source) {
        this.target = target;

        target.frameLayout = Utils.findRequiredViewAsType(source, R.id.locate_mode_frame, "field 'frameLayout'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LocateModeActivity target = this.target;
        // A cleared target means unbind already ran, so a repeat call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.frameLayout = null;
    }
}
