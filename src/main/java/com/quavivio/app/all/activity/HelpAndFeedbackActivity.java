/*
 * A two-row menu on the shared monitor page layout: the first row opens the help screen and the
 * second opens the feedback screen. Back closes the menu.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

/**
 * Help and feedback: opens the help page or the feedback conversation.
 */
public class HelpAndFeedbackActivity extends BaseActivityY {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_page);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.help_feedback_title);
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.page_list);
        list.setVisibility(View.VISIBLE);
        // The row labels reuse the titles of the screens they open, so each label matches the
        // heading that follows.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.help_title), getString(R.string.feedback_title)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens help and the other row opens feedback. This menu stays open
                // underneath, so back returns to it.
                startActivity(new Intent(HelpAndFeedbackActivity.this,
                        position == 0 ? HelpActivity.class : FeedbackActivity.class));
            }
        });
    }
}
