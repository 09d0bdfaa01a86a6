package com.quavivio.app.all.ui.base;

import android.support.v4.app.Fragment;

/**
 * The newer screens' fragment base (a support fragment), the fragment side of {@link BaseActivity}.
 */
public class BaseFragment extends Fragment {
}
