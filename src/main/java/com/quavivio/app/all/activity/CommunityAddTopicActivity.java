/*
 * Lets a logged-in user compose a community post with text, emoji, up to nine images and a
 * section, or a plain-text or red-packet reply, and then hand it off. onCreate reads the launch
 * extras, builds the views, shows the cached section list and then refreshes it through the
 * ActivityService callback. Picked images go through a background compression task before they
 * join the grid adapter. Sending does one of three things: returns the text to the caller, queues
 * the topic with TopicUploadUtil and starts TopicService, or, in red-packet mode, opens
 * CreateRedPacketActivity and waits for a payment broadcast that triggers the send. The text
 * watcher and the grid adapter's getCount both set the send button's state.
 */
package com.quavivio.app.all.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.EmojiPagerAdapter;
import com.quavivio.app.all.adapter.SectionListAdapter;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.service.TopicService;
import com.quavivio.app.all.widget.CommunityVerticalScrollView;
import com.quavivio.app.all.widget.EmojiKeyboardHelper;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunitySections;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.redpacket.activity.CreateRedPacketActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.util.CacheDirUtil;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.LoadingDialog;
import com.quavivio.app.util.StringUtils;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.view.ThumbnailImageView;
import com.tencent.bugly.crashreport.CrashReport;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CommunityAddTopicActivity extends BaseActivityY implements View.OnClickListener,
		ActivityService.RequestCallback {

	/**
	 * Set only from the launch intent. When present, the section picker is hidden and the topic
	 * always goes to this section; when null, the choice comes from sectionAdapter.
	 */
	private CommunitySection section;
	private TextView titleText = null;

	public static final String EXTRA_DATA_TEXT = "data_text";
	public static final String EXTRA_FROM_WHERE = "from_where";

	public static final String EXTRA_PIC_URLS = "intent_addtopic_pic_url";
	public static final int FROM_TYPE_REPLY = 2;
	int sendColor = StringUtils.getColor(R.color.community_addtopic_send);
	int textColor = StringUtils.getColor(R.color.color_text_l);
	/**
	 * Read from the intent only outside reply mode; in reply mode these stay at their defaults.
	 */
	private String initialText;
	private String hintText = "";
	private ArrayList<String> initialPicUrls;

	/**
	 * Reused on every picker launch; openImagePicker recomputes the maximum image count each time.
	 */
	private CameraSdkParameterInfo cameraParams = new CameraSdkParameterInfo();
	private static final String SQUARE_NAME = "广场";

	private View actionBar;
	private TextView leftButton;
	private TextView rightButton;
	private EditText contentEdit;
	private View rootView;
	private GridView picGridView;
	private View sectionLayout;
	private CommunityVerticalScrollView tagScrollView;

	private ImageView emojiToggle;
	private ViewPager emojiPager;
	private EmojiPagerAdapter emojiAdapter;
	private CirclePageIndicator emojiIndicator;

	private SectionListAdapter sectionAdapter;
	private GridImageAdapter imageAdapter;
	private LoadingDialog loadingDialog;
	/**
	 * Last computed gap between the screen height and the visible window frame; the root layout
	 * listener acts only when this value changes.
	 */
	private int keyboardHeight = 0;
	private View emojiLayout;
	private View emojiPagerLayout;
	/**
	 * 1 means keyboard mode and 2 means emoji-panel mode; onClick toggles it, and the layout
	 * listener resets it to 1 when the keyboard reappears.
	 */
	private int emojiState = 1;
	/**
	 * FROM_TYPE_REPLY (2) switches the screen into plain-text reply mode, with no images and no
	 * sections.
	 */
	private int fromWhere = 0;
	/**
	 * 0 is a normal topic, TYPE_REDPACKET a red-packet topic and TYPE_REDPACKET_REPLY a red-packet
	 * reply; this decides the title, the send button and what the payment broadcast triggers.
	 */
	private int newTopicType = 0;
	/**
	 * When true, a published topic only finishes this screen and does not start the section screen
	 * again.
	 */
	private boolean fromSection = false;
	private View sectionNameLayout;
	private TextView sectionNameText;

	private ActivityService sectionManager;
	/**
	 * Holds the id returned by requestSectionList; callback ignores responses whose id differs.
	 */
	private int sectionRequestId;
	public InputMethodManager inputMethodManager;

	// red packets
	private static final int TYPE_REDPACKET = 1;
	private static final int TYPE_REDPACKET_REPLY = 2;
	public static final int RESULT_REDPACKET_PAYED = 1005;

	public static final int RESULT_REPLY = 1006;
	public static final String EXTRA_REPLY_CONTENT = "reply_content";
	public static final String EXTRA_REPLY_REDPACKET_INFO = "reply_redpacket_info";
	/**
	 * Null until payedReceiver receives a payment broadcast; it is then attached to the topic or
	 * to the reply result.
	 */
	private RedPacketInfo redPacketInfo;
	// Context.RECEIVER_NOT_EXPORTED, available from API level 33
	private static final int RECEIVER_NOT_EXPORTED_FLAG = 0x4;

	public static final String EXTRA_FROM_SECTION = "from_section";

	public static final int RESULT_SECTION = 1003;
	public static final int RESULT_TOPIC = 1004;
	public static final String EXTRA_TEXT = "intent_addtopic_text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_addtopic);
		// Registered before the login check so that onDestroy, which always unregisters, has a
		// matching registration even when the activity finishes right away.
		registerPayReceiver();
		// With both flags true, a missing ticket shows a toast and opens the login screen; this
		// screen then closes itself.
		if (getLoginTicket(true, true) == null) {
			finish();
		} else {
			// Must run before initViews, which reads section and newTopicType to decide visibility
			// and titles.
			cancelToast();
			inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			initViews();
			setListeners();
			initData();
			if (initialText != null) {
				// The prefilled text is converted to emoji spans, and the cursor is placed at the
				// raw text's length.
				contentEdit.setText(EmojiUtil.getEmojiText(this, contentEdit, initialText));
				contentEdit.setSelection(initialText.length());
			}

			// Prefilled picture paths become normal image entries and go through the same
			// compression as picker results, so they appear only after the task finishes.
			if (initialPicUrls != null) {
				final int pictureSize = initialPicUrls.size();
				if (pictureSize > 0) {
					ArrayList<CommunityImageInfo> list = new ArrayList<CommunityImageInfo>();
					for (int i = 0; i < pictureSize; i++) {
						CommunityImageInfo commnuityImageInfo = new CommunityImageInfo();
						commnuityImageInfo.setAddButton(false);
						commnuityImageInfo.setSource_image(initialPicUrls.get(i));
						list.add(commnuityImageInfo);
					}
					compressImages(list);
				}
			}

			// The callback is registered before requestSections so the response can reach
			// callback.
			sectionManager = ActivityService.getInstance(this);
			sectionManager.addCallback(this);

			// Reply mode hides images and sections, enlarges the editor to eight lines and
			// replaces the title set in initViews.
			if (fromWhere == FROM_TYPE_REPLY) {
				picGridView.setVisibility(View.GONE);
				sectionLayout.setVisibility(View.GONE);
				contentEdit.setLines(8);
				contentEdit.setHint(hintText);
				titleText.setText(R.string.group_at_all);
			}
			// Only an unfixed section needs the list; initData has already shown the cached copy.
			if (section == null) {
				requestSections();
			}
		}

	}

	/**
	 * Copies the launch extras into fields. In reply mode only the hint is set, so section, the
	 * initial text and the pictures stay null; newTopicType is read in both modes.
	 */
	private void cancelToast() {
		Intent intent = getIntent();
		if (intent != null) {
			fromWhere = intent.getIntExtra(EXTRA_FROM_WHERE, 0);
			if (fromWhere == FROM_TYPE_REPLY) {
				hintText = getString(R.string.write_at_all_hint);
			} else {
				section = (CommunitySection) getIntent().getSerializableExtra("sectionData");
				fromSection = getIntent().getBooleanExtra(EXTRA_FROM_SECTION, false);
				initialText = getIntent().getStringExtra(EXTRA_TEXT);
				initialPicUrls = getIntent().getStringArrayListExtra(EXTRA_PIC_URLS);
			}

			newTopicType = intent.getIntExtra("new_topic_type", 0);
		}
	}

	private void initViews() {
		actionBar = findViewById(R.id.actionbar);
		titleText = (TextView) findViewById(R.id.actionbar_title);

		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.community_addtopic_title);
		contentEdit = (EditText) findViewById(R.id.addtopic_edittext);
		rootView = findViewById(R.id.rootView);
		leftButton = (TextView) findViewById(R.id.actionbar_left);
		rightButton = (TextView) findViewById(R.id.actionbar_right);

		// Starts disabled. In red-packet mode updateSendButton ignores the argument and enables
		// the next-step button.
		updateSendButton(false);

		picGridView = (GridView) findViewById(R.id.addtopic_pic_gridview);
		if (isRedPacketMode()) {
			picGridView.setVisibility(View.GONE);
		}
		sectionLayout = findViewById(R.id.addtopic_section_layout);
		tagScrollView = (CommunityVerticalScrollView) findViewById(R.id.addtopic_tag_scrollview);

		emojiToggle = (ImageView) findViewById(R.id.addtopic_toemoji);
		emojiPager = (ViewPager) findViewById(R.id.addtopic_emoji_pager);
		emojiIndicator = (CirclePageIndicator) findViewById(R.id.addtopic_emoji_pager_indicator);
		emojiLayout = findViewById(R.id.addtopic_emoji_layout);
		emojiPagerLayout = findViewById(R.id.addtopic_emoji_pager_layout);

		sectionNameLayout = findViewById(R.id.addtopic_section_name_layout);
		sectionNameText = (TextView) findViewById(R.id.addtopic_section_name_tv);

		// A fixed section replaces the picker with a read-only name label.
		if (section != null) {
			sectionLayout.setVisibility(View.GONE);
			sectionNameLayout.setVisibility(View.VISIBLE);
			sectionNameText.setText(section.getName());
		} else {
			sectionLayout.setVisibility(View.VISIBLE);
			sectionNameLayout.setVisibility(View.GONE);
		}

		if (newTopicType == TYPE_REDPACKET) {
			titleText.setText(R.string.add_topic_redpacket);
			contentEdit.setHint(R.string.redpacket_topic_hint);
			actionBar.setBackgroundColor(getResources().getColor(R.color.redpacket_red));
		} else if (newTopicType == TYPE_REDPACKET_REPLY) {
			titleText.setText(R.string.redpacket_topic_reply);
			contentEdit.setHint(R.string.redpacket_topic_hint);
			actionBar.setBackgroundColor(getResources().getColor(R.color.redpacket_red));
		} else {
			titleText.setText(R.string.add_topic);
		}

		// Red-packet replies hide the picker even when no section was passed.
		if (newTopicType == TYPE_REDPACKET_REPLY)
			sectionLayout.setVisibility(View.GONE);
	}

	/**
	 * In red-packet mode the button is always enabled and labelled as a next step, because posting
	 * happens only after payment. Otherwise the disabled state uses white at alpha 178, roughly
	 * 70% opaque.
	 */
	private void updateSendButton(boolean enabled) {
		if (isRedPacketMode()) {
			rightButton.setText(getString(R.string.topic_redpacket_next_step));
			rightButton.setEnabled(true);
			rightButton.setTextColor(Color.WHITE);
		} else {
			rightButton.setText(getString(R.string.send));
			rightButton.setEnabled(enabled);
			rightButton.setTextColor(enabled ? Color.WHITE : Color.argb(178, 255, 255, 255));
		}
	}

	/**
	 * Adapter mode 1 is for normal topics and mode 2 for red-packet types; any other newTopicType
	 * leaves sectionAdapter unchanged.
	 */
	private void createSectionAdapter(CommunitySections sections) {
		if (newTopicType == 0)
			sectionAdapter = new SectionListAdapter(this, sections, 1);
		else if (newTopicType == TYPE_REDPACKET || newTopicType == TYPE_REDPACKET_REPLY)
			sectionAdapter = new SectionListAdapter(this, sections, 2);
	}

	private void initData() {
		CommunitySections sections = null;
		// The cache file name is the query city followed by "section_list.dat", the same key
		// callback writes. A missing or unreadable file leaves sections null, and the adapter is
		// built with null.
		try {
			sections = (CommunitySections) StringUtils.readObject(this, AllOnlineApp.getCommunityUser().getQuerycity()
					+ "section_list.dat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		createSectionAdapter(sections);
		tagScrollView.populate(sectionAdapter, sectionAdapter.getDisplayCount());
		// Starts with no images, so the grid shows only the add button.
		imageAdapter = new GridImageAdapter(this, null);
		picGridView.setAdapter(imageAdapter);

		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				System.out.println("TextWatcher  + onTextChanged");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				System.out.println("TextWatcher  + beforeTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("TextWatcher  + afterTextChanged");
				if (contentEdit.getText().toString().trim().length() > 0) {
					updateSendButton(true);
				} else {
					// getCount() updates the send button itself
					imageAdapter.getCount();
				}
			}
		});

		// Connects the emoji pager and its indicator to the editor so chosen emoji are inserted
		// into contentEdit.
		EmojiKeyboardHelper.init(this, contentEdit, emojiPager, emojiAdapter, emojiIndicator);
	}

	private void setListeners() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		emojiToggle.setOnClickListener(this);
		tagScrollView.setOnItemClickListener(new CommunityVerticalScrollView.OnItemClickListener() {
			@Override
			public void onClick(View v, int position) {
				// Repopulating after the selection changes redraws the tags so the newly selected
				// one is marked.
				sectionAdapter.setSelectedPosition(position);
				tagScrollView.populate(sectionAdapter, 20);
			}
		});

		// The column width is known only after layout. The listener removes itself after the first
		// pass, so the item size is set once.
		picGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT >= 16) {
					imageAdapter.setItemSize(picGridView.getColumnWidth());
					picGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					// Below API 16 getColumnWidth is not available, so the private field is read
					// by reflection. On failure, or on a value of 100 px or less, the width is
					// estimated instead; for example, width 1080 and left padding 20 give 270 − 10
					// = 260.
					int columnWidth = 0;
					try {
						Field columnField = GridView.class.getDeclaredField("mColumnWidth");
						columnField.setAccessible(true);
						columnWidth = (Integer) columnField.get(picGridView);
						columnField.setAccessible(false);
					} catch (Exception e) {
					}
					if (columnWidth <= 100) {
						columnWidth = picGridView.getWidth() / 4 - picGridView.getPaddingLeft() / 2;
					}
					imageAdapter.setItemSize(columnWidth);
					picGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		// Detects the soft keyboard from the size of the visible frame. For example, a screen 1920
		// px tall, a visible frame 1100 px tall and a 60 px status bar give 1920 − 1100 − 60 =
		// 760, which is taken as the keyboard height; 0 means no keyboard.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int screenHeight = getResources().getDisplayMetrics().heightPixels;
				int heightDifference = screenHeight - (r.bottom - r.top);
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					heightDifference -= getResources().getDimensionPixelSize(resourceId);
				}
				// Global layout fires often, so work happens only when the measured height
				// changes.
				if (keyboardHeight != heightDifference) {
					keyboardHeight = heightDifference;
					// With the keyboard gone, the emoji area is hidden only in keyboard mode; in
					// emoji mode the panel stays up in the keyboard's place.
					if (keyboardHeight == 0) {
						if (emojiState == 1) {
							emojiLayout.setVisibility(View.GONE);
							emojiToggle.setImageResource(R.drawable.sendmsg_toemoji);
						}
					} else if (keyboardHeight > 0) {
						// The emoji panel is first sized to the keyboard height so switching
						// between them does not shift the layout. Once the sizes already match, a
						// reappearing keyboard resets the toggle to keyboard mode.
						if (keyboardHeight != emojiPagerLayout.getHeight()) {
							setEmojiPagerHeight(keyboardHeight);
						} else {
							emojiToggle.setImageResource(R.drawable.sendmsg_toemoji);
							emojiState = 1;
						}
						emojiLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	private void setEmojiPagerHeight(int height) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) emojiPagerLayout.getLayoutParams();
		param.height = height;
		emojiPagerLayout.setLayoutParams(param);
	}

	@Override
	public void callback(int requestId, Result result) {
		try {
			// A statusCode of -10 shows the network-error toast; any other result is handled
			// below.
			if (result.statusCode == -10) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				// Accepts only a successful response with apiCode 2557 to this screen's own
				// section request. It rebuilds the adapter, repopulates the tags and rewrites the
				// cache that initData reads on the next launch.
				if (result.apiCode == 2557 && sectionRequestId == requestId
						&& result != null && result.success && result.mResult != null) {
					CommunitySections sections = (CommunitySections) result.mResult;
					if (sections != null) {
						createSectionAdapter(sections);
						tagScrollView.populate(sectionAdapter, sectionAdapter.getDisplayCount());
						StringUtils.saveObject(this, AllOnlineApp.getCommunityUser().getQuerycity() + "section_list.dat",
								sections);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Disables the button first so repeated taps do nothing while publishing. On an exception it
	 * re-enables the button, shows the failure toast and reports the caught exception to the crash
	 * reporter.
	 */
	private void sendTopic() {
		try {
			updateSendButton(false);
			publishTopic();
		} catch (Exception e) {
			updateSendButton(true);
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.send_topic_fail), Toast.LENGTH_SHORT).show();
			CrashReport.postCatchedException(e);
		}
	}

	/**
	 * Display type 2 is used for a new red-packet topic and 4 for a red-packet reply; the section
	 * id is added when one is known. The outcome arrives through payedReceiver, not through
	 * onActivityResult.
	 */
	private void openCreateRedPacket() {
		Intent intent = new Intent(this, CreateRedPacketActivity.class);
		if (newTopicType == TYPE_REDPACKET)
			intent.putExtra("extra_type_display", 2);
		else if (newTopicType == TYPE_REDPACKET_REPLY)
			intent.putExtra("extra_type_display", 4);
		String specified_id = getSelectedSectionId();
		if (specified_id != null)
			intent.putExtra("extra_specified_id", specified_id);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionbar_left:
				finish();
				break;
			case R.id.actionbar_right:
				if (isRedPacketMode()) {
					openCreateRedPacket();
				} else {
					sendTopic();
				}
				break;
			case R.id.addtopic_toemoji:
				// Switching modes only shows or hides the keyboard; the root layout listener then
				// reacts to the new keyboard height. The emoji area is made visible in both cases.
				if (emojiState == 2) {
					emojiState = 1;
					emojiToggle.setImageResource(R.drawable.sendmsg_toemoji);
					showKeyboard();
				} else {
					emojiState = 2;
					emojiToggle.setImageResource(R.drawable.sendmsg_tokeyboard);
					hideKeyboard();
				}
				emojiLayout.setVisibility(View.VISIBLE);
				break;

		}

	}

	private void requestSections() {
		String token = getLoginTicket(false, false);
		// Sends an empty string when there is no ticket and tags the request with this activity's
		// hashCode; the remaining arguments are fixed values.
		sectionRequestId = sectionManager.requestSectionList(this.hashCode(), getLoginTicket(false, false) == null ? "" : token,
				AllOnlineApp.getCommunityUser().getQuerycity(), 0.0, "0", 0L);
	}

	@Override
	protected void onDestroy() {
		// sectionManager is still null when onCreate finished early after a failed login. Removing
		// the callback stops the shared manager from calling back into a destroyed activity.
		if (sectionManager != null) {
			sectionManager.removeCallback(this);
		}
		unregisterPayReceiver();
		super.onDestroy();
	}

	private void showKeyboard() {
		try {
			// Fetches the input manager again if it is missing; any exception from the show
			// request is ignored.
			if (inputMethodManager == null) {
				inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			}
			inputMethodManager.showSoftInput(contentEdit, InputMethodManager.SHOW_FORCED);
		} catch (Exception e) {
		}
	}

	private void hideKeyboard() {
		try {
			if (inputMethodManager == null) {
				inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			}
			inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the picked images plus exactly one trailing add-button entry, which ensureAddButton
	 * restores after every change; getImages returns the list without it. getCount caps the
	 * visible cells at nine and also sets the send button's state.
	 */
	class GridImageAdapter extends BaseAdapter {
		ArrayList<CommunityImageInfo> images;
		Context context;
		class GridItemHolder {
			ImageView thumbView;
			ImageView badgeView;
		}
		private AbsListView.LayoutParams itemLayoutParams;

		private int itemSize;

		public GridImageAdapter(Context context, ArrayList<CommunityImageInfo> images) {
			this.images = new ArrayList<CommunityImageInfo>();
			if (images != null)
				this.images.addAll(images);
			ensureAddButton();
			this.context = context;
			// The cell layout is match-parent until setItemSize supplies the real square size.
			itemLayoutParams = new AbsListView.LayoutParams(-1, -1);
		}

		public void appendImages(ArrayList<CommunityImageInfo> images) {
			if (images == null || images.isEmpty())
				return;
			// The trailing add button is removed before appending and added back afterwards so it
			// stays last; for example, [a, +] plus [b, c] becomes [a, b, c, +].
			if (this.images.get(this.images.size() - 1).isAddButton)
				this.images.remove(this.images.size() - 1);
			this.images.addAll(images);
			ensureAddButton();
			notifyDataSetChanged();
		}

		/**
		 * Returns a fresh list without the add button; publishTopic and openImagePicker use it, so
		 * its size is the real image count.
		 */
		public ArrayList<CommunityImageInfo> getImages() {
			ArrayList<CommunityImageInfo> result = new ArrayList<CommunityImageInfo>();
			if (images != null && images.size() > 0) {
				result.addAll(images);
				if (result.get(result.size() - 1).isAddButton)
					result.remove(result.size() - 1);
			}
			return result;
		}

		public void replaceImages(ArrayList<CommunityImageInfo> images) {
			this.images.clear();
			if (images != null)
				this.images.addAll(images);
			ensureAddButton();
			notifyDataSetChanged();
		}

		private void ensureAddButton() {
			// Adds an add button only when the list is empty or does not already end with one, so
			// repeated calls never duplicate it.
			if (images.size() == 0 || !images.get(images.size() - 1).isAddButton) {
				CommunityImageInfo addButton = new CommunityImageInfo();
				addButton.setAddButton(true);
				images.add(addButton);
			}
		}

		/**
		 * An unchanged width is ignored to avoid rebuilding the params and redrawing the grid.
		 */
		public void setItemSize(int columnWidth) {
			if (itemSize == columnWidth)
				return;
			itemSize = columnWidth;
			itemLayoutParams = new AbsListView.LayoutParams(itemSize, itemSize);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One cell, for the add button alone, when there are no real images; otherwise the
			// list size capped at 9. For example, three images plus the add button give 4, while
			// nine images plus the button give 9, which hides the button. Because the GridView
			// calls this during layout, it also refreshes the send button: enabled when images
			// exist, otherwise only when the text is not blank.
			int result = 1;
			if (images != null && images.size() != 0 && !(images.size() == 1 && images.get(0).isAddButton)) {
				if (images.size() >= 9) {
					result = 9;
					updateSendButton(true);
				} else {
					updateSendButton(true);
					result = images.size();
				}
			} else {
				if (contentEdit.getText().toString().trim().length() == 0) {
					updateSendButton(false);
				} else {
					updateSendButton(true);
				}
			}

			return result;
		}

		@Override
		public Object getItem(int position) {
			return getImageInfo(position);
		}

		public CommunityImageInfo getImageInfo(int position) {
			// Returns null for a null list or an out-of-range position instead of throwing.
			if (images == null || position < 0 || position > images.size() - 1)
				return null;
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on every call and convertView is never reused.
			View view = LayoutInflater.from(context).inflate(R.layout.item_gridview_addtopic, null);
			ThumbnailImageView thumbView = (ThumbnailImageView) view.findViewById(R.id.item_gridview_addtopic_iv);

			AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
			// Square params are applied whenever the cell is not yet at itemSize in height.
			if (params == null || params.height != itemSize) {
				view.setLayoutParams(itemLayoutParams);
			}

			CommunityImageInfo image = position < images.size() ? images.get(position) : null;
			// Real images load only after itemSize is known, so the loader's override always gets
			// a positive size; until then such cells stay empty.
			if (image == null || image.isAddButton()) {
				thumbView.getImageView().setImageResource(R.drawable.sendmsg_addpic);
			} else if (itemSize > 0) {
				try {
					File imageFile = new File(image.getSource_image());
					thumbView.setImageType(image.getSource_image());
					com.bumptech.glide.Glide.with(context).load(imageFile).placeholder(R.drawable.image_default)
							.error(R.drawable.image_default_error).override(itemSize, itemSize)
							.centerCrop().into(thumbView.getImageView());
				} catch (Exception e) {
				}
			}
			thumbView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Guards against the list having changed between binding and the click.
					if (position < 0 || position > images.size() - 1)
						return;
					if (images.get(position) != null && images.get(position).isAddButton) {
						openImagePicker();
					} else {
						// Opens the preview with request code 300, passing the clicked position
						// and the paths of all real images. The add button is always last, so
						// positions line up with the path list.
						Intent i = new Intent();
						i.setClassName(CommunityAddTopicActivity.this, "com.muzhi.camerasdk.PreviewActivity");
						Bundle b = new Bundle();
						CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
						cameraSdkParameterInfo.setPosition(position);
						ArrayList<String> image_list = new ArrayList<>();
						for (int i2 = 0; i2 < images.size(); i2++) {
							if (images.get(i2) != null && !images.get(i2).isAddButton)
								image_list.add(images.get(i2).getSource_image());
						}
						if (image_list.size() > 0) {
							cameraSdkParameterInfo.setImage_list(image_list);
							b.putSerializable("extra_camerasdk_parameter", cameraSdkParameterInfo);
							i.putExtras(b);
							startActivityForResult(i, 300);
							overridePendingTransition(R.anim.zoom_enter, 0);
						}

					}

				}

			});

			return view;
		}

	}

	private void publishTopic() {
		// Reply mode returns only the trimmed text with RESULT_TOPIC and finishes; nothing is
		// uploaded.
		if (fromWhere == FROM_TYPE_REPLY) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DATA_TEXT, contentEdit.getText().toString().trim());
			setResult(RESULT_TOPIC, intent);
			finish();
		} else {
			// A section fixed by the intent wins over the picker's selection.
			CommunitySection specifiedSection = section == null ? sectionAdapter.getSelectedSection() : section;
			// 2.校验主题内容
			String content = contentEdit.getText().toString().trim();

			ArrayList<CommunityImageInfo> imaegList = imageAdapter.getImages();

			long time = System.currentTimeMillis();
			// Blank text with no images is rejected and the button re-enabled, except in
			// red-packet mode, where the payment has already been made.
			if (content.trim().length() <= 0 && imaegList.size() <= 0 && !isRedPacketMode()) {
				Toast.makeText(this, "发布内容不能为空", Toast.LENGTH_SHORT).show();
				updateSendButton(true);
			} else {

				if (specifiedSection == null) {
					specifiedSection = new CommunitySection();
					specifiedSection.setId("0");
					specifiedSection.setName("");
					specifiedSection.setCitycode(AllOnlineApp.getCommunityUser().getQuerycity());
				}
				String redAccId = redPacketInfo == null ? null : redPacketInfo.getRedpacket_id();
				// 3.打包数据
				CommunityAddTopic topic = new CommunityAddTopic(time + "", "0", specifiedSection.getId(),
						"0", redAccId, AllOnlineApp.getCommunityUser()
						.getQuerycity(), content, imaegList, System.currentTimeMillis() / 1000,
						AllOnlineApp.getCommunityUser(), specifiedSection, CommunityTopicState.SENDING);

				// 3.1 无网络，将主题状态置为失败等待手动发送
				if (!NetworkUtil.getInstance().isNetworkAvailable()) {
					topic.setState(CommunityTopicState.FAILED);
					topic.setUploadTimes(1);
				}
				// The topic is queued in every case, but the upload service starts only while the
				// state is still SENDING, that is, when the network was available.
				TopicUploadUtil.getInstance().addTopic(topic);
				if (topic.getState() == CommunityTopicState.SENDING) {
					startService(new Intent(this, TopicService.class));
				}
				CommunityTopic communityTopic = topic.getTopic();
				// The red-packet flag and the payment details are set only on the topic object
				// returned to the caller.
				if (isRedPacketMode()) {
					CommunityMark mark = new CommunityMark();
					mark.setRedpacket(1);
					communityTopic.setMark(mark);
					communityTopic.setRedpacket_detail(redPacketInfo);
				}
				Intent intent;
				int requestType;
				if (StringUtils.isEmpty(specifiedSection.getId())
						|| StringUtils.isEmpty(specifiedSection.getName())) {
					intent = new Intent();
					requestType = 1;
				} else {
					intent = new Intent(this,
							CommunitySectionActivityNew.class);
					requestType = 0;
				}
				intent.putExtra("sectionData", specifiedSection);
				intent.putExtra("topicData", communityTopic);
				if (requestType == 0) {
					setResult(RESULT_TOPIC, intent);
					finish();
					if (!fromSection) {
						StringUtils.startActivity(this, intent);
					}
				} else {
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}

	}

	private void openImagePicker() {
		cameraParams.setSingle_mode(false);
		cameraParams.setShow_camera(true);
		// Limits the picker to the free slots; for example, four images allow at most five more.
		cameraParams.setMax_image(9 - imageAdapter.getImages().size());
		cameraParams.setCroper_image(true);
		cameraParams.setFilter_image(false);

		Intent intent = new Intent();
		intent.setClassName(getApplication(), PhotoPickActivity.class.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_camerasdk_parameter", cameraParams);
		intent.putExtras(bundle);
		startActivityForResult(intent, 200);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 200 carries new picks, which are compressed and appended. Request 300 carries
		// the preview's remaining list, which replaces the grid's contents.
		if (requestCode == 200) {
			if (data != null)
				handleImageResult(data.getExtras(), true);
		} else if (requestCode == 300) {
			if (data != null)
				handleImageResult(data.getExtras(), false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * For preview results, an existing entry with the same path is reused so its data is kept, and
	 * unmatched paths get new objects. If the preview returns no image list, the grid is reset to
	 * the add button alone.
	 */
	private void handleImageResult(Bundle b, boolean isNewImages) {
		if (b != null) {
			ArrayList<CommunityImageInfo> list = new ArrayList<CommunityImageInfo>();
			CameraSdkParameterInfo adapterCameraSdkParameterInfo = (CameraSdkParameterInfo) b
					.getSerializable("extra_camerasdk_parameter");
			ArrayList<String> imagePath = adapterCameraSdkParameterInfo.getImage_list();
			if (imagePath != null) {
				for (int i = 0; i < imagePath.size(); i++) {
					CommunityImageInfo image = new CommunityImageInfo();
					if (!isNewImages) {
						for (int ii = 0; ii < imageAdapter.getCount(); ii++) {
							if (imageAdapter.getImageInfo(ii) != null
									&& !imageAdapter.getImageInfo(ii).isAddButton()
									&& imagePath.get(i).equals(
											imageAdapter.getImageInfo(ii).getSource_image())) {
								image = imageAdapter.getImageInfo(ii);
								break;
							}
						}
					}
					image.setSource_image(imagePath.get(i));
					list.add(image);
				}
				if (isNewImages)
					compressImages(list);
			}
			if (!isNewImages)
				imageAdapter.replaceImages(list);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the emoji panel while in emoji mode, and only then leaves the screen.
		if (emojiLayout.getVisibility() == View.VISIBLE && emojiState != 1) {
			emojiLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 压缩图片，完成后加入图片列表。
	 */
	private void compressImages(ArrayList<CommunityImageInfo> images) {
		// The dialog shown here is dismissed in onCompressed once the task finishes.
		showProgressDialog();
		new ImageCompressTask().execute(images);
	}

	/**
	 * Compresses images off the main thread and hands the survivors back to the main thread; each
	 * failure is reported through a progress update, and that image is dropped.
	 */
	private class ImageCompressTask extends AsyncTask<ArrayList<CommunityImageInfo>, Integer, ArrayList<CommunityImageInfo>> {

		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<CommunityImageInfo> doInBackground(ArrayList<CommunityImageInfo>... params) {

			return compress(params);
		}

		@Override
		protected void onPostExecute(ArrayList<CommunityImageInfo> result) {
			onCompressed(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			showCompressError(values);
		}

		protected ArrayList<CommunityImageInfo> compress(ArrayList<CommunityImageInfo>... params) {
			ArrayList<CommunityImageInfo> imageList = new ArrayList<CommunityImageInfo>();
			List<CommunityImageInfo> resultImages = params[0];
			final int UploadTimeImgSize = resultImages.size();
			final long timestamp = System.currentTimeMillis();
			for (int i = 0; i < UploadTimeImgSize; i++) {
				// A negative return means failure; the code and the image index are published so
				// the main thread can show a message, and the image is left out of the result.
				int compress = CacheDirUtil.compressImage(
						getApplicationContext(), resultImages.get(i));
				if (compress < 0) {
					publishProgress(compress, i);
				} else {
					imageList.add(resultImages.get(i));

				}
			}

			return imageList;
		}

		/**
		 * Runs on the main thread. Codes -2, -3 and -4 have their own messages and other negatives
		 * a generic one; the index is shown one-based, so the first image reads as 1.
		 */
		protected void showCompressError(Integer... values) {
			if (CommunityAddTopicActivity.this.isFinishing()) {
				return;
			}
			super.onProgressUpdate(values);
			int compressState = values[0];
			int index = values[1];
			String errorMessage;
			switch (compressState) {
				case -2:
					errorMessage = getString(R.string.image_gif_too_large);
					break;
				case -3:
					errorMessage = getString(R.string.image_path_null);
					break;
				case -4:
					errorMessage = getString(R.string.image_compress_error);
					break;
				default:
					errorMessage = getString(R.string.image_fail);
					break;
			}
			errorMessage = String.format(getString(R.string.image_error_at), index + 1) + "," + errorMessage;
			Toast.makeText(CommunityAddTopicActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Results that arrive after the activity has started finishing are dropped; otherwise they
		 * are appended after the existing images.
		 */
		protected void onCompressed(ArrayList<CommunityImageInfo> result) {
			if (CommunityAddTopicActivity.this.isFinishing()) {
				return;
			}
			super.onPostExecute(result);
			imageAdapter.appendImages(result);

			loadingDialog.dismiss();
		}

	}

	private void showProgressDialog() {
		// Shows a progress dialog that times out after 30000 ms; its timeout and cancel handlers
		// do nothing.
		loadingDialog = LoadingDialog.show(this, "", "图片处理中...", true, 30000,
				new LoadingDialog.CancelListener() {
					@Override
					public void onTimeout(
							DialogInterface dialog) {
					}

					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
	}

	/**
	 * 点击edittext以外部分隐藏输入法
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each ACTION_DOWN, ListViewStyles.shouldHideInput decides whether to hide the
		// keyboard. The event is then dispatched normally, falling back to onTouchEvent when the
		// window does not consume it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (ListViewStyles.shouldHideInput(v, ev)) {
				hideKeyboard();
			}
		}
		return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
	}

	/**
	 * Returns the stored ticket, or null when it is empty. The flags optionally add a toast and a
	 * jump to intents[0] or to LoginActivity; a failure to start the given intent is ignored.
	 */
	public String getLoginTicket(boolean isToast, boolean isJumpToLogin, Intent... intents) {
		if (!StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket())) {
			return AllOnlineApp.getCommunityUser().getTicket();
		} else {
			if (isToast) {
				Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
			}
			if (isJumpToLogin) {
				if (intents == null || intents.length == 0 || intents[0] == null) {
					startActivity(new Intent(this, LoginActivity.class));
				} else {
					try {
						startActivity(intents[0]);
					} catch (Exception e) {
					}
				}
			}
			return null;
		}
	}

	private String getSelectedSectionId() {
		// Uses the same order as publishTopic: the fixed section, then the picker's selection, or
		// null.
		CommunitySection specifiedSection = section == null ? sectionAdapter.getSelectedSection() : section;
		if (specifiedSection == null)
			return null;
		return specifiedSection.getId();
	}

	private boolean isRedPacketMode() {
		return newTopicType == TYPE_REDPACKET || newTopicType == TYPE_REDPACKET_REPLY;
	}

	/**
	 * Returns the trimmed text and the payment info to the caller with RESULT_REPLY instead of
	 * publishing anything.
	 */
	private void replyWithRedPacket() {
		String content = contentEdit.getText().toString().trim();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_REPLY_CONTENT, content);
		intent.putExtra(EXTRA_REPLY_REDPACKET_INFO, redPacketInfo);
		setResult(RESULT_REPLY, intent);
		finish();
	}

	private BroadcastReceiver payedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts with other actions, and those without a RedPacketInfo extra.
			if (intent == null || intent.getAction() == null
					|| !intent.getAction().equals("com.quavivio.car.app.redpacket.REDPACKET_PAYED_ACTION"))
				return;
			if (intent.hasExtra("redpacket_data")) {
				Serializable redPacketData = intent.getSerializableExtra("redpacket_data");
				if (redPacketData == null || !(redPacketData instanceof RedPacketInfo))
					return;
				// Stores the payment first so that sendTopic or replyWithRedPacket can attach it:
				// a new red-packet topic is published and a red-packet reply is returned.
				redPacketInfo = (RedPacketInfo) redPacketData;
				if (newTopicType == TYPE_REDPACKET)
					sendTopic();
				else if (newTopicType == TYPE_REDPACKET_REPLY)
					replyWithRedPacket();
			}
		}
	};

	private void registerPayReceiver() {
		if (payedReceiver != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.quavivio.car.app.redpacket.REDPACKET_PAYED_ACTION");
			// On API 33 and above the receiver is registered as not exported, so only broadcasts
			// from within the app can reach it.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(payedReceiver, filter, RECEIVER_NOT_EXPORTED_FLAG);
			} else {
				registerReceiver(payedReceiver, filter);
			}
		}
	}

	private void unregisterPayReceiver() {
		if (payedReceiver != null) {
			unregisterReceiver(payedReceiver);

		}
	}
}
