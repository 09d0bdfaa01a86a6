/*
 * Shows the essence topics of one community section in a single fragment under a simple action
 * bar. The section comes from the launching intent and is handed to a new EssenceFragment. Each
 * resume asks TopicAdapterHelper to refresh both the fragment's topic list and its views.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.community.EssenceFragment;
import com.quavivio.app.all.community.TopicListFragment;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.TopicAdapterHelper;

public class CommunityEssenceActivity extends BaseActivityY implements View.OnClickListener{

	public ImageView leftButton;
	public TextView titleView;

	private CommunitySection section;
	private TopicListFragment fragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_essence_layout);
        
        leftButton = (ImageView) findViewById(R.id.actionbar_left);
		titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setText(getText(R.string.essence_topic));
		leftButton.setOnClickListener(this);

		Intent intent = getIntent();
		if(intent != null){
			// The section may be null if the intent has no "sectionData" extra; the fragment is
			// still created with that value.
			section = (CommunitySection) intent.getSerializableExtra("sectionData");
		}

		// Made on every onCreate; a fragment restored after recreation is replaced by it.
		fragment = new EssenceFragment(section);
		getSupportFragmentManager().beginTransaction().replace(R.id.essence_topic_list, fragment).commit();
    }
    
    
	@Override
	protected void onResume() {
		super.onResume();
		// The list is refreshed before the views, so the views are redrawn from the refreshed
		// list.
		TopicAdapterHelper.refreshTopicList(fragment);
		TopicAdapterHelper.refreshTopicViews(fragment);
	}


	@Override
	public void onBackPressed() {
		// Calls finish directly instead of the default back handling.
		finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	
}
