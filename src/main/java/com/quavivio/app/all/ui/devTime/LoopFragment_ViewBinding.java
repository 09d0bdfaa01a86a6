/*
 * ButterKnife Unbinder for LoopFragment. The constructor looks up each required view in source by
 * id and stores it in the fragment's fields. unbind clears those fields again, so the fragment
 * holds no view references after its views are gone.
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

public class LoopFragment_ViewBinding implements Unbinder {
  private LoopFragment target;

  @UiThread
  public LoopFragment_ViewBinding(LoopFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when an id is missing or the view has another type, so a
    // layout without one of these ids fails at bind time.
    target.topbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'topbar'", MyActionbar.class);
    target.start = Utils.findRequiredViewAsType(source, R.id.sDate, "field 'start'", TextView.class);
    target.end = Utils.findRequiredViewAsType(source, R.id.eDate, "field 'end'", TextView.class);
    target.span = Utils.findRequiredViewAsType(source, R.id.time, "field 'span'", EditText.class);
    target.maxIntervalHint = Utils.findRequiredViewAsType(source, R.id.maxIntervalHint, "field 'maxIntervalHint'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoopFragment target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topbar = null;
    target.start = null;
    target.end = null;
    target.span = null;
    target.maxIntervalHint = null;
  }
}
