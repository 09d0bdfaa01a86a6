/*
 * Looks up ChooseDateActivity's list and action bar under a root view, by default the window's
 * decor view, and assigns them straight into the activity's fields. unbind clears both fields and
 * the stored target, so a second call throws IllegalStateException.
 */
package com.quavivio.app.all.ui.devTime;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;

import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.MyActionbar;

public class ChooseDateActivity_ViewBinding implements Unbinder {
  private ChooseDateActivity target;

  @UiThread
  public ChooseDateActivity_ViewBinding(ChooseDateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseDateActivity_ViewBinding(ChooseDateActivity target, View source) {
    this.target = target;

    // The string names the field in the error raised when the view is absent or of another type.
    target.rvList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.list, "field 'rvList'", RecyclerView.class);
    target.actionbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.topbar, "field 'actionbar'", MyActionbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseDateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvList = null;
    target.actionbar = null;
  }
}
