/*
 * Shows the list of users who praised a community topic: the topic arrives as the serializable
 * "topicData" extra, and UserListFragment is added with mode 4 and the topic as its only argument.
 * If the extra is missing, the screen shows only its action bar.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.all.community.UserListFragment;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;

public class PraiseUsersActivity extends ExFragmentActivity implements View.OnClickListener {
	
	private CommunityTopic communityTopic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_praiseuser);
		initActionBar();
		loadFragment();
	}
	
	private void initActionBar() {
		findViewById(R.id.actionbar_left).setOnClickListener(this);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.community_praise_list);
	}
	
	private void loadFragment() {
		Intent intent = getIntent();
		if (intent != null) {
			// getIntent normally returns the launching intent, but a null check keeps
			// communityTopic null rather than failing.
			communityTopic = (CommunityTopic) intent.getSerializableExtra("topicData");
		}
		if (communityTopic != null) {
			// The value 4 and the argument array are handed to UserListFragment as they stand; it
			// decides what they select.
			UserListFragment contentFragment = new UserListFragment(4, new Object[]{communityTopic});
			getSupportFragmentManager().beginTransaction().add(R.id.praiseuser_fragment_framelayout, contentFragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_left:
			// The left action-bar button behaves exactly like the system back key.
			onBackPressed();
			break;

		default:
			break;
		}
	}

}
