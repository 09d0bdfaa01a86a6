/*
 * Lets the user edit one field of a Device passed in the launching intent, where an integer type
 * chosen by the caller selects the field, and then sends the whole device to the server through
 * the shared ActivityService. onCreate reads the extras and calls showTabDialog, which sets up the
 * editor and the title. For the extra field, showTabDialog also decides whether the remark is
 * editable and which remark is used. submit checks the input, writes the new value into the device
 * while keeping the old one in previousValue, and starts an update request. callback matches the
 * reply against requestId, publishes the device on success and calls restoreValue on failure.
 */
package com.quavivio.app.all.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.ClearEditView;
import com.quavivio.app.framework.app.BaseActivity;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.framework.widget.LoadingDialog;

/**
 * Registered as an ActivityService callback, so it receives replies for other requests too and
 * filters them by requestId.
 */
public class DeviceInfoUpdateActivity extends BaseActivity implements
		View.OnClickListener, ActivityService.RequestCallback {

	/**
	 * Intent extra key read with getSerializableExtra; the launching intent must use this exact
	 * string.
	 */
	public static final String DEVICE_KEY = "devicec";
	public static final String TYPE_KEY = "type";

	/**
	 * Values of the TYPE_KEY extra, each selecting one Device field. An unknown value stops
	 * showTabDialog before the title is set, and isInputValid returns false for it, so submit only
	 * shows the invalid-input toast.
	 */
	public static final int TYPE_NAME = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_TEL = 3;
	public static final int TYPE_OWNER = 4;
	public static final int TYPE_EXTRA = 5;

	private Device device;
	private int mType = TYPE_NAME;
	private ActivityService deviceService;
	private LoadingDialog progressDialog;
	private TextView saveView, titleView, extraView;
	private ClearEditView editView;
	/**
	 * Id returned by updateDevice; callback uses it to ignore replies meant for other requests.
	 */
	private int requestId;
	/**
	 * For TYPE_EXTRA, true selects device.deviceremark and false selects device.remark;
	 * showTabDialog sets it from the login type and usertype.
	 */
	private boolean useDeviceRemark = true;
	private boolean editable = true;
	/**
	 * Value the field held before submit overwrote it; null means there is nothing to restore.
	 */
	private String previousValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup, including callback registration, runs only when isRestarted() is false.
		if (!isRestarted()) {
			setContentView(R.layout.activity_device_info_update);

			deviceService = ActivityService.getInstance(this);
			// Paired with removeCallback in onDestroy.
			deviceService.addCallback(this);

			device = (Device) getIntent().getSerializableExtra(DEVICE_KEY);
			mType = getIntent().getIntExtra(TYPE_KEY, TYPE_NAME);
			// Without a device the screen closes before any view is touched; the callback
			// registered above is still removed in onDestroy.
			if (device == null) {
				finish();
				return;
			}

			showTabDialog();
		}
	}

	private void showTabDialog() {

		findViewById(R.id.imageViewLeft).setOnClickListener(this);

		editView = (ClearEditView) findViewById(R.id.editTextView);
		saveView = (TextView) findViewById(R.id.textViewSave);
		titleView = (TextView) findViewById(R.id.textViewTitle);
		extraView = (TextView) findViewById(R.id.textViewExtra);

		// An empty login type or "user" consults sToken.usertype, and any other login type edits
		// deviceremark. Example: usertype 4 is in the first list but not the second, so
		// useDeviceRemark is false and editable is true, and the user edits remark. Usertype 2
		// sets both flags false, so remark is shown read-only.
		if (mType == TYPE_EXTRA) {
			if (StringUtils.isEmpty(AllOnlineApp.loginType)
					|| AllOnlineApp.loginType.equals("user")) {
				int usertype = AllOnlineApp.sToken.usertype;
				if (usertype != 2
						&& usertype != 3
						&& usertype != 4
						&& usertype != 5
						&& usertype != 9
						&& usertype != 10) {
					useDeviceRemark = true;
				} else {
					useDeviceRemark = false;
				}
				if (usertype != 2
						&& usertype != 3
						&& usertype != 5
						&& usertype != 9) {
					editable = true;
				} else {
					editable = false;
				}
			} else {
				useDeviceRemark = true;
				editable = true;
			}
			// Read-only mode swaps the edit box and save button for a plain text view that shows
			// the chosen remark.
			if (editable) {
				extraView.setVisibility(View.GONE);
				editView.setVisibility(View.VISIBLE);
				saveView.setVisibility(View.VISIBLE);
			} else {
				extraView.setVisibility(View.VISIBLE);
				editView.setVisibility(View.GONE);
				saveView.setVisibility(View.GONE);
				if (useDeviceRemark) {
					extraView.setText(device.deviceremark);
				} else {
					extraView.setText(device.remark);
				}
			}
		} else {
			extraView.setVisibility(View.GONE);
			editView.setVisibility(View.VISIBLE);
			saveView.setVisibility(View.VISIBLE);
		}

		// The extra field gets a fixed-height, top-aligned, multi-line box capped at 150
		// characters; every other type is single-line.
		if (mType == TYPE_EXTRA) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelOffset(
							R.dimen.edit_max_height));

			params.setMargins(getResources().getDimensionPixelOffset(
					R.dimen.space_2x), getResources().getDimensionPixelOffset(
					R.dimen.space_3x), getResources().getDimensionPixelOffset(
					R.dimen.space_2x), 0);
			editView.setLayoutParams(params);
			editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					150) });
			editView.setGravity(Gravity.TOP);
			editView.setSingleLine(false);
			editView.setHorizontallyScrolling(false);
		} else {
			editView.setSingleLine(true);
		}

		saveView.setOnClickListener(this);
		// The save tint follows isInputValid on each edit, white when valid and dark gray
		// otherwise. The button stays clickable either way, so submit checks the input again.
		editView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isInputValid()) {
					saveView.setTextColor(getResources().getColor(
							R.color.white));
				} else {
					saveView.setTextColor(getResources().getColor(
							R.color.dark_gray));
				}
			}
		});

		// The title is a prefix plus a field label; the prefix is the setting string, except for a
		// read-only extra field, which uses the look string.
		String titleText = getString(R.string.setting);
		int titleStringId = 0;
		switch (mType) {
		case TYPE_NAME:
			titleStringId = R.string.device_name;
			editView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
			editView.setText(device.name);
			break;
		case TYPE_NUMBER:
			titleStringId = R.string.device_number;
			editView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
			editView.setText(device.number);
			break;
		case TYPE_PHONE:
			// An is_iot_card value of 1 selects the IoT label and any other value selects the tel
			// label; input stays numeric in both cases.
			if (device.is_iot_card == 1) {
				titleStringId = R.string.phone_card_num_iot;
			} else {
				titleStringId = R.string.phone_card_num_tel;
			}
			editView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
			editView.setText(device.phone);
			break;
		case TYPE_TEL:
			titleStringId = R.string.contact_num;
			editView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
			editView.setText(device.tel);
			break;
		case TYPE_OWNER:
			titleStringId = R.string.device_contact;
			editView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
			editView.setText(device.owner);
			break;
		case TYPE_EXTRA:
			titleStringId = R.string.device_extra;
			if (editable) {
				if (useDeviceRemark) {
					editView.setText(device.deviceremark);
				} else {
					editView.setText(device.remark);
				}
			} else {
				titleText = getString(R.string.look);
			}
			break;
		default:
			return;
		}
		// Puts the caret after the prefilled text.
		if (editView.getText().length() > 0) {
			editView.setSelection(editView.getText().length());
		}

		titleView.setText(titleText
				+ getString(titleStringId));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewLeft:
			finish();
			break;
		case R.id.textViewSave:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the phone and tel fields are really checked, and empty text passes for both so a number
	 * can be cleared. Phone also accepts a card number, while tel accepts only a phone number.
	 * Name, number, owner and extra always pass.
	 */
	private boolean isInputValid() {
		String text = editView.getText().toString();
		boolean isValid = false;
		switch (mType) {
		case TYPE_NAME:
		case TYPE_NUMBER:
		case TYPE_OWNER:
		case TYPE_EXTRA:
			isValid = true;
			break;
		case TYPE_PHONE:
			if (TextUtils.isEmpty(text) || StringUtils.isPhoneNumber(text)
					|| StringUtils.isCardNumber(text)) {
				isValid = true;
			}
			break;
		case TYPE_TEL:
			if (TextUtils.isEmpty(text) || StringUtils.isPhoneNumber(text)) {
				isValid = true;
			}
			break;
		}
		return isValid;
	}

	private void submit() {
		// When the account equals this fixed string, the screen closes without checking the input
		// or sending anything.
		if ((AllOnlineApp.sAccount != null && AllOnlineApp.sAccount
				.equals("\u4f53\u9a8c\u7528\u6237"))) {
			finish();
			return;
		}

		if (!isInputValid()) {
			String inputItemText = titleView.getText().toString();
			// Drops the title's first two characters for the toast. For example, a six-character
			// title "XYname" gives "name"; a title of two characters or fewer is used whole.
			if(inputItemText != null && inputItemText.length()>2){
				inputItemText = inputItemText.substring(2);
			}
			Toast.makeText(
					this,
					getString(R.string.pls_input_correct)
							+ inputItemText,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Sent as 1 only when the edited value is device.remark, otherwise 0.
		int isdelremark = 0;
		String text = editView.getText().toString();
		switch (mType) {
		// An unchanged value closes the screen without a request. The field is updated on the
		// shared Device object before the server replies, and it is reverted if the update
		// fails.
		case TYPE_NAME:
			if (device.name.equals(text)) {
				finish();
				return;
			}
			previousValue = device.name;
			device.name = text;
			break;
		case TYPE_NUMBER:
			if (device.number.equals(text)) {
				finish();
				return;
			}
			previousValue = device.number;
			device.number = text;
			break;
		case TYPE_PHONE:
			if (device.phone.equals(text)) {
				finish();
				return;
			}
			previousValue = device.phone;
			device.phone = text;
			break;
		case TYPE_TEL:
			if (device.tel.equals(text)) {
				finish();
				return;
			}
			previousValue = device.tel;
			device.tel = text;
			break;
		case TYPE_OWNER:
			if (device.owner.equals(text)) {
				finish();
				return;
			}
			previousValue = device.owner;
			device.owner = text;
			break;
		case TYPE_EXTRA:
			if (useDeviceRemark) {
				if (device.deviceremark.equals(text)) {
					finish();
					return;
				}
				previousValue = device.deviceremark;
				device.deviceremark = text;
			} else {
				if (device.remark.equals(text)) {
					finish();
					return;
				}
				previousValue = device.remark;
				device.remark = text;
				isdelremark = 1;
			}
			break;
		default:
			return;
		}

		// The timeout is 30 * 1000 ms, which is 30 s. Both listeners are empty, so a reply that
		// arrives later is still handled by callback.
		progressDialog = LoadingDialog.show(this, "",
				getString(R.string.updateing), true, 30 * 1000,
				new LoadingDialog.LoadingDialogListener() {

					@Override
					public void onCancel(DialogInterface arg0) {

					}

					@Override
					public void onTimeout(DialogInterface arg0) {

					}
				});

		// Every field is sent, both remarks included, not only the changed one, so the value
		// written above goes out with the unchanged ones.
		requestId = deviceService.updateDevice(
				hashCode(),
				AllOnlineApp.sToken.access_token,
				device.name,
				device.phone,
				device.number,
				device.owner,
				device.tel,
				device.imei,
				AllOnlineApp.sAccount,
				device.remark, device.deviceremark, isdelremark);
	}

	@Override
	public void callback(int requestType, Result result) {
		// A statusCode of -10 is handled for any request: the dialog closes and the network-error
		// toast shows, but the value is restored only when the reply matches requestId.
		if (result.statusCode == -10) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (requestType == requestId) {
				restoreValue();
			}
			Toast.makeText(DeviceInfoUpdateActivity.this,
					getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Only apiCode 1020 replies for the current requestId go on; all others are ignored.
		if (result.apiCode == 1020) {
			if (requestId != requestType) {
				return; // not the current request
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.success) {
				Toast.makeText(this, R.string.update_ok, Toast.LENGTH_SHORT)
						.show();
				// Publishes the edited device in AllOnlineApp's static fields before closing.
				AllOnlineApp.isModifyDevice = true;
				AllOnlineApp.allDevice = device;
				finish();
			} else {
				// On failure the field goes back to its old value and the screen stays open, so
				// the user can try again.
				restoreValue();
				Toast.makeText(this, R.string.update_fail, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Writes previousValue back into the field submit changed, selected again by mType and
	 * useDeviceRemark; clearing it afterwards makes a second call do nothing.
	 */
	private void restoreValue() {
		if (previousValue == null) {
			return;
		}
		switch (mType) {
		case TYPE_NAME:
			device.name = previousValue;
			break;
		case TYPE_NUMBER:
			device.number = previousValue;
			break;
		case TYPE_PHONE:
			device.phone = previousValue;
			break;
		case TYPE_TEL:
			device.tel = previousValue;
			break;
		case TYPE_OWNER:
			device.owner = previousValue;
			break;
		case TYPE_EXTRA:
			if (useDeviceRemark) {
				device.deviceremark = previousValue;
			} else {
				device.remark = previousValue;
			}
			break;
		}
		previousValue = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// deviceService stays null when onCreate skipped its setup, so removal is guarded.
		if (deviceService != null) {
			deviceService.removeCallback(this);
		}
	}

}
