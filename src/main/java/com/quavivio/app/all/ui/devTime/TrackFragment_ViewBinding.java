/*
 * ButterKnife Unbinder for TrackFragment. The constructor finds its three required views by id and
 * assigns them, and unbind sets them back to null.
 */
package com.quavivio.app.all.ui.devTime;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.MyActionbar;

public class TrackFragment_ViewBinding implements Unbinder {
  private TrackFragment target;

  @UiThread
  public TrackFragment_ViewBinding(TrackFragment target, View source) {
    this.target = target;

    target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", MyActionbar.class);
    target.interval = Utils.findRequiredViewAsType(source, R.id.track_interval, "field 'interval'", EditText.class);
    target.intervalHint = Utils.findRequiredViewAsType(source, R.id.track_interval_hint, "field 'intervalHint'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TrackFragment target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topbar = null;
    target.interval = null;
    target.intervalHint = null;
  }
}
