package com.quavivio.app.all.ui.devTime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quavivio.app.all.R;
import com.quavivio.app.all.model.bean.DevMode;
import com.quavivio.app.all.ui.base.BaseActivity;

/**
 * Hosts a single TrackFragment that edits the device's tracking mode.
 */
public class LocateModeActivity extends BaseActivity {
    @BindView(R.id.locate_mode_frame)
    FrameLayout frameLayout;
    private TrackFragment trackFragment;
    private DevMode mode;

    public static void start(Activity activity, DevMode devMode) {
        if (activity == null || devMode == null)
            return;
        Intent intent = new Intent(activity, LocateModeActivity.class);
        intent.putExtra("dev_mode", devMode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_mode);
        ButterKnife.bind(this);
        initFragment();
    }

    private void initFragment() {
        mode = (DevMode) getIntent().getSerializableExtra("dev_mode");
        // The mode from the intent may be null if the activity was started without start(). It is
        // passed through to the fragment unchanged.
        // A fragment restored after recreation is replaced, as its mode is not saved.
        trackFragment = TrackFragment.newInstance(mode, null);
        getSupportFragmentManager().beginTransaction().replace(R.id.locate_mode_frame, trackFragment).commit();

    }

    /**
     * Back is delegated entirely to the fragment, so the activity is never finished directly here.
     */
    @Override
    public void onBackPressed() {
        trackFragment.goBack(R.string.title_mode_track);
    }
}
