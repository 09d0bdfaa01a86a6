/*
 * Keeps a reference to the host activity from onAttach until onDetach, when it is cleared, so
 * subclasses see null outside that window.
 */
package com.quavivio.app.framework.app;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	protected Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}
}
