/*
 * Shows three identifiers of this install on one screen. Each sits in a `TextViewEx` whose copy
 * listener shows a toast naming the copied text, and the back button closes the screen.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.widget.TextViewEx;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * The ids of this install that support staff ask for: the device id, the push channel and the
 * push registration. A long press copies one.
 */
public class IdActivity extends BaseActivityY {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.id_title);
        ImageButton back = (ImageButton) findViewById(R.id.left_button);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The static `sUniqueID` is read once at creation, so a later change shows only when the
        // screen is opened again.
        show(R.id.id_unique, AllOnlineApp.sUniqueID);
        show(R.id.id_channel, AllOnlineApp.channelId(this));
        // The push registration id is read from a private preferences file and key both named
        // `GPNS_REG_ID`; when nothing was stored, an empty string is shown.
        show(R.id.id_gpns, getSharedPreferences("GPNS_REG_ID", Context.MODE_PRIVATE).getString("GPNS_REG_ID", ""));
    }

    /**
     * Fills the view and hooks its copy callback; the toast quotes the exact text that
     * `TextViewEx` reports as copied.
     */
    private void show(int id, String value) {
        TextViewEx text = (TextViewEx) findViewById(id);
        text.setText(value);
        text.setOnCopyListener(new TextViewEx.OnCopyListener() {
            @Override
            public void onCopy(View view, CharSequence copied) {
                Toast.makeText(IdActivity.this, getString(R.string.id_copied, copied), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
