/*
 * A fixed help page: it fills a general page layout with its own title and text, shows the scroll
 * area and closes on the header's back button.
 */
package com.quavivio.app.all.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * The instructions for use: how to follow the vehicles on the map.
 */
public class InstructionsActivity extends BaseActivityY {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_page);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.instructions_title);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The layout's scroll area is turned on here before the help text is placed in it.
        findViewById(R.id.page_scroll).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.page_text)).setText(R.string.instructions_text);
    }
}
