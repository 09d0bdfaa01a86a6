/*
 * Fills AudioListActivity's seven annotated view fields by looking up each id in a source view,
 * and sets them back to null on unbind. The one-argument constructor uses the window's decor view
 * as the source, so it needs the content view to be set already. ButterKnife's required-view
 * lookups throw when an id is missing or the view has a different type.
 */
package com.quavivio.app.all.ui.audioRecord.newUI;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quavivio.app.all.R;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;

public class AudioListActivity_ViewBinding implements Unbinder {
    private AudioListActivity target;

    @UiThread
    public AudioListActivity_ViewBinding(AudioListActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AudioListActivity_ViewBinding(AudioListActivity target, View source) {
        this.target = target;

        target.mBackImg = Utils.findRequiredViewAsType(source, R.id.audio_back, "field 'mBackImg'", ImageView.class);
        target.mRecyclerViewWrapper = Utils.findRequiredViewAsType(source, R.id.audio_recyclerView, "field 'mRecyclerViewWrapper'", PullToRefreshRecyclerView.class);
        target.mActionBtn = Utils.findRequiredViewAsType(source, R.id.audio_action_btn, "field 'mActionBtn'", ImageView.class);
        // Bound as a plain View, so no type check is made for this field.
        target.mNowLayout = Utils.findRequiredView(source, R.id.audio_now_layout, "field 'mNowLayout'");
        target.mNowTxt = Utils.findRequiredViewAsType(source, R.id.audio_now_txt, "field 'mNowTxt'", TextView.class);
        target.mNowWaitTxt = Utils.findRequiredViewAsType(source, R.id.audio_now_wait, "field 'mNowWaitTxt'", TextView.class);
        target.mNowPlayImg = Utils.findRequiredViewAsType(source, R.id.audio_now_play, "field 'mNowPlayImg'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AudioListActivity target = this.target;
        // unbind works only once, because target is nulled after the first call, and a second call
        // throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBackImg = null;
        target.mRecyclerViewWrapper = null;
        target.mActionBtn = null;
        target.mNowLayout = null;
        target.mNowTxt = null;
        target.mNowWaitTxt = null;
        target.mNowPlayImg = null;
    }
}
