/*
 * Fills the activity's three bound view fields from a view tree and clears them on unbind. The
 * one-argument constructor searches the window's decor view. Each lookup names its field, so a
 * missing or wrongly typed view is reported against that field.
 */
package com.quavivio.app.all.ui.devTime;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.MyActionbar;

public class DevTimeDisplayActivity_ViewBinding implements Unbinder {
    private DevTimeDisplayActivity target;

    @UiThread
    public DevTimeDisplayActivity_ViewBinding(DevTimeDisplayActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DevTimeDisplayActivity_ViewBinding(DevTimeDisplayActivity target, View source) {
        this.target = target;

        target.myActionbar = Utils.findRequiredViewAsType(source, R.id.display_title, "field 'myActionbar'", MyActionbar.class);
        target.mContentLayout = Utils.findRequiredViewAsType(source, R.id.display_content, "field 'mContentLayout'", FrameLayout.class);
        target.mSettingLayout = Utils.findRequiredView(source, R.id.display_setting, "field 'mSettingLayout'");
    }

    @Override
    @CallSuper
    public void unbind() {
        DevTimeDisplayActivity target = this.target;
        // unbind may run once; a second call throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.myActionbar = null;
        target.mContentLayout = null;
        target.mSettingLayout = null;
    }
}
