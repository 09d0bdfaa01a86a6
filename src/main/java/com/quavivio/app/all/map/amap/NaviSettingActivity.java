/*
 * Lets the user toggle six navigation options and hands them back to NaviCustomActivity. onCreate
 * reads the values from the launching intent's extras, finds the radio groups and registers this
 * activity as their listener. onResume then checks the radio button that matches each value, and
 * onCheckedChanged writes every later choice back into the fields. Leaving by the back image or
 * the back key packs the fields, plus the unchanged theme, into a new bundle under the same keys.
 * It then restarts NaviCustomActivity with FLAG_ACTIVITY_REORDER_TO_FRONT and finishes.
 */
package com.quavivio.app.all.map.amap;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;

public class NaviSettingActivity extends BaseActivityY implements View.OnClickListener,RadioGroup.OnCheckedChangeListener 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_navisetting);
		// State is read before the views are configured, and the radio buttons themselves are only
		// set in onResume, which runs after onCreate.
		readState(getIntent().getExtras());
		configElements();
	}

	private void configElements()
	{	
		backImage = (ImageView) this.findViewById(R.id.setting_back_image);
		dayNightGroup = (RadioGroup) this.findViewById(R.id.day_night_group);
		deviationGroup = (RadioGroup) this.findViewById(R.id.deviation_group);
		jamGroup = (RadioGroup) this.findViewById(R.id.jam_group);
		trafficGroup = (RadioGroup) this.findViewById(R.id.traffic_group);
		cameraGroup = (RadioGroup) this.findViewById(R.id.camera_group);
		screenGroup = (RadioGroup) this.findViewById(R.id.screen_group);

		backImage.setOnClickListener(this);
		dayNightGroup.setOnCheckedChangeListener(this);
		deviationGroup.setOnCheckedChangeListener(this);
		jamGroup.setOnCheckedChangeListener(this);
		trafficGroup.setOnCheckedChangeListener(this);
		cameraGroup.setOnCheckedChangeListener(this);
		screenGroup.setOnCheckedChangeListener(this);
	}


	/**
	 * 设置RadioGroup的选中状态
	 */
	private void setCurRadioGroupChecked()
	{
		// Only dayNightGroup is null-checked, since configElements assigns all six groups
		// together. Each check() call also fires onCheckedChanged, which writes back the value
		// just applied.
		if(dayNightGroup != null)
		{
			if (dayNightMode)
				dayNightGroup.check(R.id.nightradio);
			else
				dayNightGroup.check(R.id.dayratio);
			if (deviationRecalc)
				deviationGroup.check(R.id.deviationyesradio);
			else
				deviationGroup.check(R.id.deviationnoradio);
			if (jamRecalc)
				jamGroup.check(R.id.jam_yes_radio);
			else
				jamGroup.check(R.id.jam_no_radio);
			if (trafficBroadcast)
				trafficGroup.check(R.id.trafficyesradio);
			else
				trafficGroup.check(R.id.trafficnoradio);
			if (cameraBroadcast)
				cameraGroup.check(R.id.camerayesradio);
			else
				cameraGroup.check(R.id.cameranoradio);
			if (screenOn)
				screenGroup.check(R.id.screenonradio);
			else 
				screenGroup.check(R.id.screenoffradio);
		}
	}

	private void readState(Bundle bundle)
	{
		boolean bundleEmpty = bundle == null;
		// With no extras every field keeps its initializer. With extras, a missing key reads as
		// false or 0, so extras without "jamrecalculation" turn jamRecalc from true to false.
		if(!bundleEmpty)
		{

			theme = bundle.getInt("theme", 0);
			dayNightMode = bundle.getBoolean("daynightmode");
			deviationRecalc = bundle.getBoolean("deviationrecalculation");
			jamRecalc = bundle.getBoolean("jamrecalculation");
			trafficBroadcast = bundle.getBoolean("trafficbroadcast");
			cameraBroadcast = bundle.getBoolean("camerabroadcast");
			screenOn = bundle.getBoolean("screenon");

		}
	}

	/**
	 * Uses the same keys readState reads. Theme is only carried through and is never changed here.
	 */
	private Bundle packState()
	{
		Bundle bundle = new Bundle();


		bundle.putBoolean("daynightmode", dayNightMode);
		bundle.putBoolean("deviationrecalculation", deviationRecalc);
		bundle.putBoolean("jamrecalculation", jamRecalc);
		bundle.putBoolean("trafficbroadcast", trafficBroadcast);
		bundle.putBoolean("camerabroadcast", cameraBroadcast);
		bundle.putBoolean("screenon", screenOn);
		bundle.putInt("theme", theme);

		return bundle;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.setting_back_image:
			Intent i = new Intent(NaviSettingActivity.this,NaviCustomActivity.class);
			i.putExtras(packState());
			// REORDER_TO_FRONT brings forward a NaviCustomActivity already in the task instead of
			// stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(i);
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{

			Intent i = new Intent(NaviSettingActivity.this,NaviCustomActivity.class);
			i.putExtras(packState());
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(i);
			this.finish();
		}
		// The super call runs for every key, including back after the restart and finish above.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setCurRadioGroupChecked();
	}

	/**
	 * Defaults used when no extras arrive, since field initializers run before onCreate.
	 */
	private boolean dayNightMode = false;
	private boolean deviationRecalc = true;
	private boolean jamRecalc = true;
	private boolean trafficBroadcast = true;
	private boolean cameraBroadcast = true;
	private boolean screenOn = true;
	private int theme;

	private ImageView backImage;
	private RadioGroup dayNightGroup;
	private RadioGroup deviationGroup ;
	private RadioGroup jamGroup ;
	private RadioGroup trafficGroup ;
	private RadioGroup cameraGroup ;
	private RadioGroup screenGroup;
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Switches on the button id alone, since the ids are unique across the six groups. A
		// cleared group reports -1, which falls to default and leaves the fields as they were.
		switch(checkedId)
		{
		case R.id.dayratio:

			dayNightMode = false;
			break;

		case R.id.nightradio:

			dayNightMode = true;
			break;

		case R.id.deviationyesradio:

			deviationRecalc = true;
			break;
		case R.id.deviationnoradio:

			deviationRecalc = false;
			break;
		case R.id.jam_yes_radio:

			jamRecalc = true;
			break;
		case R.id.jam_no_radio:

			jamRecalc = false;
			break;
		case R.id.trafficyesradio:

			trafficBroadcast = true;
			break;
		case R.id.trafficnoradio:

			trafficBroadcast = false;
			break;
		case R.id.camerayesradio:
			cameraBroadcast = true;
			break;
		case R.id.cameranoradio:
			cameraBroadcast = false;
			break;
		case R.id.screenonradio:
			screenOn = true;
			break;
		case R.id.screenoffradio:
			screenOn = false;
			break;
		default:
			break;

		}
	}
}
