/*
 * Picks a location to send in a chat. onCreate takes the app's current location, shows its
 * coordinates and asks ActivityService for the address, registering this activity for the answer.
 * callback swaps in the address when the answer for that request arrives, and send returns the
 * coordinates with whatever address has arrived by then.
 */
package com.quavivio.app.all.ui.im;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.ui.base.BaseActivity;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.util.AppSettings;

/**
 * The phone's position for a chat (extra "from": what asks for it): shows where the phone is and
 * its address, and "send" answers them (latitude, longitude, textAddress).
 */
public class EmLocationActivity extends BaseActivity implements ActivityService.RequestCallback {
    private Location location;
    /**
     * Starts empty, so send returns "" when the address has not arrived or the request failed.
     */
    private String address = "";
    private TextView addressView;
    private int addressRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_em_location);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.attach_location);
        findViewById(R.id.header_back).setOnClickListener(v -> finish());
        TextView send = (TextView) findViewById(R.id.header_option);
        send.setText(R.string.em_location_send);
        send.setOnClickListener(v -> send());
        addressView = (TextView) findViewById(R.id.location_address);
        location = AllOnlineApp.getCurrentLocation();
        if (location == null) {
            addressView.setText(R.string.unable_to_get_loaction);
            // Without a location no request is made and no callback is added; send then only shows
            // a toast.
            return;
        }
        addressView.setText(getString(R.string.em_location_point, location.getLatitude(), location.getLongitude()));
        ActivityService service = ActivityService.getInstance(this);
        // Added before the request so its answer can reach callback; onDestroy removes it again.
        service.addCallback(this);
        // The returned id is kept so callback can pick this answer out of others. Note that
        // longitude is passed before latitude.
        addressRequest = service.getAddress(hashCode(), AllOnlineApp.sToken.access_token, location.getLongitude(),
                location.getLatitude(), AllOnlineApp.sAccount, AppSettings.mapType);
    }

    @Override
    protected void onDestroy() {
        ActivityService.getInstance(this).removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void callback(int requestId, Result result) {
        // Other request ids, failures and null results leave the coordinates text in place.
        if (requestId == addressRequest && result.success && result.mResult != null) {
            address = (String) result.mResult;
            addressView.setText(address);
        }
    }

    private void send() {
        if (location == null) {
            Toast.makeText(this, R.string.unable_to_get_loaction, Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("latitude", location.getLatitude())
                .putExtra("longitude", location.getLongitude()).putExtra("textAddress", address));
        finish();
    }
}
