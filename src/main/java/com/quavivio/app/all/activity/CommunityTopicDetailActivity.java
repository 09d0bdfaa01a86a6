/*
 * Shows one community topic with its replies in a pull-to-refresh list, and lets a signed-in user
 * reply, like, share, copy or delete. The topic arrives in the launching intent. loadTopic and
 * loadReplies then fetch fresh data, keeping a read pointer and id between pages so that a pull-up
 * continues where the last page ended. The reply bar switches between soft keyboard, emoji panel
 * and picture panel through inputMode, and a global layout listener measures the keyboard so the
 * panels take its height. A send first uploads attached pictures one after another, then posts the
 * reply, and appends a locally built copy to the list once the server accepts it.
 */
package com.quavivio.app.all.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.EmojiPagerAdapter;
import com.quavivio.app.all.adapter.PicGridAdapter;
import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.all.bean.CommunityShare;
import com.quavivio.app.all.bean.ImageInfo;
import com.quavivio.app.all.bean.TextSet;
import com.quavivio.app.all.log.LogUtil;
import com.quavivio.app.all.share.UmengShareUtils;
import com.quavivio.app.all.widget.EmojiKeyboardHelper;
import com.quavivio.app.all.widget.ReplyView;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.all.widget.TopicHeaderView;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunityReplys;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.model.response.RespCommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.RespCommunityReplys;
import com.quavivio.app.newbusiness.model.response.RespCommunityTopic;
import com.quavivio.app.newbusiness.model.response.RespReply;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.newbusiness.ui.wallet.BindWechatActivity;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.framework.util.PopupListUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.util.BitmapUtil;
import com.quavivio.app.util.CacheDirUtil;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.ImageSaveUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.TopicAdapterHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.muzhi.camerasdk.PhotoPickActivity;
import com.muzhi.camerasdk.PreviewActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Acts as its own click listener for the back and right action bar buttons, the send button and
 * the praise row. Every other widget gets an anonymous listener in initListeners, initReplyInput
 * or createDetailView.
 */
public class CommunityTopicDetailActivity extends BaseActivityY implements View.OnClickListener {
    /**
     * 这里的ststus定义,只用于表示dataRefresh这个方法里面传递进来的status
     */
    private static final int STATE_LOADING = 0x01, STATE_ERROR = STATE_LOADING + 1, STATE_EMPTY = STATE_ERROR + 1, STATE_DONE = STATE_EMPTY + 1;

    public static final int SORT_DEFAULT = 0;
    public static final int SORT_LATEST = 1;

    private PullToRefreshListView refreshListView;
    private ReplyAdapter replyAdapter;
    /**
     * Backing list shared by reference with replyAdapter, so each change here must be followed by
     * notifyDataSetChanged. Row 0 of the adapter is the topic itself, so reply i is drawn at
     * adapter row i + 1.
     */
    private ArrayList<CommunityReply> replyList = new ArrayList<>();
    /**
     * Replies posted from this screen since the last page load. On a load-more, these locally
     * appended entries are removed from replyList before the server page is added, and every page
     * load empties this list.
     */
    private ArrayList<CommunityReply> newReplies = new ArrayList<>();
    /**
     * Set just before a reply delete request and read in its success callback to find the row to
     * drop. It holds only the most recently requested id.
     */
    private String deleteReplyId;
    /**
     * Replaced wholesale on each loadTopic success. Methods such as loadTopic and loadReplies
     * dereference it directly, so the screen needs a topicData extra to work.
     */
    private CommunityTopic topic;
    private CommunityUser topicUser;
    private TopicHeaderView headerView;
    private TopicContentView contentView;
    private View praiseLayout;
    private LinearLayout praiserIconList;
    private TextView praiseCountView;
    /**
     * Taken from the topic in refreshTopicView. updatePraiseView hides the praise row while this
     * is null or empty.
     */
    private ArrayList<CommunityUser> praiseUsers;
    /**
     * User from the userData extra. When it is set and someone is logged in, onCreate opens the
     * reply box addressed to that user, and the first reply page load clears it and scrolls to the
     * bottom.
     */
    private CommunityUser initialUser;
    // reply area
    private View replyInputLayout;
    private EditText replyEdit;
    private ImageView emotionButton;
    private ImageView moreButton;
    private ImageView extendButton;
    private TextView sendButton;
    private InputMethodManager inputMethodManager;
    private View emotionLayout;
    private ViewPager emotionPager;
    private EmojiPagerAdapter emotionAdapter;
    private CirclePageIndicator emotionIndicator;
    private View picLayout;
    private GridView picGridView;
    private PicGridAdapter picAdapter;

    /**
     * Last height measured by the root layout listener. The panels are resized only when a new
     * measurement differs from this value.
     */
    private int lastKeyboardHeight = 0;

    /**
     * hideKeyboard always resets this to 1. The emoji and picture buttons each toggle between
     * their own mode and 1.
     */
    private int inputMode = 1; // 1:普通模式 2:emotion模式 3:图片模式

    /**
     * Set in onCreate so that the first onResume skips the reload. Every later resume, for example
     * after returning from the photo picker, fetches the topic again.
     */
    private boolean isFirstResume = false;

    /**
     * Derived by the root layout listener from the gap between the window's root height and this
     * view's height. dispatchTouchEvent reads it to decide whether an outside tap should close the
     * input.
     */
    private boolean keyboardVisible = false; // 键盘是否显示

    private View rootView;
    public ImageView backButton;
    public ImageView rightButton;
    public TextView titleView;
    /**
     * Comes from the showKeyboard extra. The first onRepliesLoaded consumes it: it opens the
     * keyboard once and clears the flag.
     */
    private boolean showKeyboardOnStart;
    /**
     * Local copy of the reply being posted, built before or around postReply and added to the list
     * in that call's success callback. A later send replaces it.
     */
    private CommunityReply pendingReply; // 待评论
    /**
     * Unsent text keyed by the uid of the user being replied to, with "0" for a reply to the topic
     * itself. Switching target saves the old text and restores the new one. Submitting a reply
     * clears every draft.
     */
    private HashMap<String, String> replyDrafts = new HashMap<>(); // 草稿
    /**
     * When true, gaining focus in the reply box neither prompts for login nor scrolls.
     */
    private boolean isFromAd;
    /**
     * Set by dispatchTouchEvent when a press outside the input closed the keyboard or a panel.
     * onReplyClick then ignores that same tap instead of opening a reply to the tapped row. This
     * works because the press is handled before the list sees the click.
     */
    private boolean hideReplyOnTouch = false;

    /**
     * Reads the intent extras before building views, then starts with the keyboard hidden and the
     * box unfocused. hideKeyboard also forces typing mode and hides both panels. Listeners and the
     * emoji keyboard helper are attached only after initViews has found their widgets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstResume = true;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Inflated by hand so that rootView can be kept both for the keyboard layout listener and
        // as the anchor for popup menus.
        rootView = getLayoutInflater().inflate(R.layout.community_topic_detail_layout, null);
        setContentView(rootView);
        Intent intent = getIntent();
        if (intent != null) {
            topic = (CommunityTopic) intent.getSerializableExtra("topicData");
            showKeyboardOnStart = intent.getBooleanExtra("showKeyboard", false);
            isFromAd = intent.getBooleanExtra("isFromAd", false);
            initialUser = (CommunityUser) intent.getSerializableExtra("userData");
            if (topic != null) {
                topicUser = topic.getUser();
            }
        }

        initViews();
        hideKeyboard();
        replyEdit.clearFocus();
        initListeners();
        EmojiKeyboardHelper.init(this, replyEdit, emotionPager, emotionAdapter, emotionIndicator);
        // A reply aimed at a passed-in user opens only for a logged-in user. Otherwise the box
        // stays closed.
        if (initialUser != null && StringUtils.isLogin()) {
            replyTo(initialUser);
        }
        // Styling applies only when SectionUtil accepts the topic. dataRefresh and submitComment
        // gate themselves on the same check.
        if (SectionUtil.isTopicValid(topic)) {
            ListViewStyles.applyListStyle(refreshListView);
        }
    }

    /**
     * Adds delta to the topic's reply count, broadcasts the new total to other screens, and
     * redraws the content view with no line limit. It is called with +1 after a posted reply and
     * -1 after a deleted one.
     */
    private void updateReplyCount(int delta) {
        //update reply count
        topic.setReplycount(topic.getReplycount() + delta);
        // broadcast the new count
        CommunityBroadcastUtils.send(this, CommunityBroadcastUtils.OpType.UPDATE_TOPIC_COMMENT_NUM, CommunityBroadcastUtils.OpObj.TOPIC, topic.getId(), topic.getReplycount());

        contentView.setData(topic, Integer.MAX_VALUE);
    }

    /**
     * Shows the praise row only when the topic reports a positive count and at least one praiser
     * is known. The text uses the topic's own count, which replaces any text refreshTopicView set
     * from praiseUsers.size().
     */
    private void updatePraiseView() {
        if (topic.getPraisecount() > 0 && praiseUsers != null && praiseUsers.size() > 0) {
            praiseCountView.setText(String.format(getString(R.string.praise_count), topic.getPraisecount()));
            praiseLayout.setVisibility(View.VISIBLE);
        } else {
            praiseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the action bar and reply bar widgets and binds replyAdapter to replyList. The topic
     * detail widgets are looked up later, in createDetailView, when the list draws row 0.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.actionbar_left);
        rightButton = (ImageView) findViewById(R.id.actionbar_right);
        rightButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(getText(R.string.topic));
        refreshListView = (PullToRefreshListView) findViewById(R.id.topic_main);
        // A minimum height of one full screen keeps the list filling the window even when there
        // are few rows.
        refreshListView.setMinimumHeight(AllOnlineApp.screenHeight);
        replyAdapter = new ReplyAdapter(this, replyList);
        refreshListView.setAdapter(replyAdapter);

        replyInputLayout = findViewById(R.id.reply_intput_layout);
        replyEdit = (EditText) findViewById(R.id.msgText);
        emotionButton = (ImageView) findViewById(R.id.addEmotion);
        extendButton = (ImageView) findViewById(R.id.extendImageVIew);
        sendButton = (TextView) findViewById(R.id.send);
        // Send starts disabled. The text watcher and the picture callbacks enable it once there is
        // text or an image.
        ListViewStyles.setSendEnabled(sendButton, false);
        emotionPager = (ViewPager) findViewById(R.id.sendmsg_pager);
        emotionIndicator = (CirclePageIndicator) findViewById(R.id.sendmsg_pager_indicator);
        emotionLayout = findViewById(R.id.emotionLayout);

        picLayout = findViewById(R.id.picLayout);
        picGridView = (GridView) findViewById(R.id.reply_pic_gridview);
        // Measures the picture grid's column width after layout, hands it to picAdapter, and then
        // unregisters itself so the work happens once.
        picGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        try {
                            // From API 16 the grid exposes getColumnWidth directly, and the
                            // listener is removed with the newer method name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                picAdapter.setColumnWidth(picGridView.getColumnWidth());
                                picGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                int columnWidth = 0;
                                try {
                                    // Older releases lack that getter, so the private mColumnWidth
                                    // field is read by reflection. A failed read leaves the width
                                    // at 0.
                                    Field f = GridView.class.getDeclaredField("mColumnWidth");
                                    f.setAccessible(true);
                                    columnWidth = (Integer) f.get(picGridView);
                                    f.setAccessible(false);
                                } catch (Exception ignored) {

                                }
                                // A width of 100 pixels or less, including the 0 from a failed
                                // read, falls back to the full width of the grid.
                                if (columnWidth <= 100) {
                                    columnWidth = picGridView.getWidth();
                                }
                                picAdapter.setColumnWidth(columnWidth);
                                picGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
    }

    /**
     * Must run after initViews. The list refreshes in both directions: a pull-down resets paging
     * and reloads the topic and the first page, and a pull-up fetches the next page from the saved
     * read pointer.
     */
    private void initListeners() {
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.applyRefreshStyle(refreshListView);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                resetPaging();
                dataRefresh(0);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // loadMode 1 makes onRepliesLoaded append instead of replace. loadReplies switches
                // back to 0 itself when no read pointer has been saved yet.
                loadMode = 1;
                loadReplies();
            }
        });
        // With two rows above the first reply, list position 2 maps to reply index 0. Position 1
        // gives -1, which onReplyClick rejects.
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0,1都是header
                onReplyClick(position - 2);
            }
        });
        initReplyInput();
    }

    /**
     * 回复评论
     *
     * @param position
     */
    public void onReplyClick(int position) {
        // Negative indexes come from header rows and are ignored. With a reply count of zero the
        // list shows only the placeholder, so there is nothing to reply to.
        if (position < 0) {
            return;
        }
        if (hasNoReply()) {
            return;
        }
        // getReply returns null for an index past the loaded list, which ends the click here.
        CommunityReply reply = replyAdapter.getReply(position);
        if (reply != null && reply.getReply_user() != null) {
            CommunityUser targetUser = reply.getReply_user();
            // Tapping someone else's reply addresses the box to its author, unless this same tap
            // just closed the input. Tapping one's own reply opens the delete menu instead.
            if (!StringUtils.isMe(targetUser)) {
                if (!hideReplyOnTouch) {
                    if (!StringUtils.isLogin()) {
                        StringUtils.goLogin(CommunityTopicDetailActivity.this);
                    } else {
                        replyTo(targetUser);
                    }
                }

            } else {
                hideKeyboard();
                showOperations(reply);
            }
        }
    }

    /**
     * Switches the reply target. The draft for the previous target is saved first, then the hint
     * and keyboard change, and finally the new target's draft is loaded, so each person keeps
     * separate unsent text.
     */
    private void replyTo(CommunityUser targetUser) {
        saveDraft();
        replyToUser = targetUser;
        replyEdit.setHint(getString(R.string.reply) + targetUser.getName());
        showKeyboard();
        restoreDraft();
    }

    /**
     * Attaches every reply-bar listener. The emoji and picture buttons share one rule: opening one
     * panel hides the keyboard and the other panel, and pressing the same button again returns to
     * typing.
     */
    private void initReplyInput() {
        replyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, and it just closes the keyboard. Other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    handled = true;
                }

                return handled;
            }
        });
        // A tap on the box always returns to plain typing: both panels close and the buttons show
        // their default icons. The extend icon marks whether images are already attached.
        replyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isLogin()) {
                    emotionLayout.setVisibility(View.GONE);
                    picLayout.setVisibility(View.GONE);
                    inputMode = 1;
                    emotionButton.setImageResource(R.drawable.reply_to_emoji);
                    if (picAdapter != null && picAdapter.hasImages()) {
                        extendButton.setImageResource(R.drawable.reply_to_extend2);
                    } else {
                        extendButton.setImageResource(R.drawable.reply_to_extend);
                    }
                    scrollToBottom();
                } else {
                    StringUtils.goLogin(CommunityTopicDetailActivity.this);
                }
            }
        });
        replyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus can also arrive from code through showKeyboard, so the login check runs on
                // every gain of focus, not only on taps.
                if (hasFocus && !isFromAd) {
                    if (!StringUtils.isLogin()) {
                        StringUtils.goLogin(CommunityTopicDetailActivity.this);
                    } else {
                        scrollToBottom();
                    }
                }
            }
        });
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 依据主流的键盘高度来给定键盘高度
                keyboardHeight = AllOnlineApp.screenHeight / 3;
                // In emoji mode the button switches back to the keyboard. In any other mode it
                // hides the keyboard and shows the emoji panel at one third of the screen height,
                // for example 640 px on a 1920 px screen. Resetting keyboardHeight to that value
                // also lets the root layout listener take a fresh measurement on its next pass.
                if (inputMode == 2) {
                    emotionButton.setImageResource(R.drawable.reply_to_emoji);
                    emotionLayout.setVisibility(View.GONE);
                    showKeyboard();
                    inputMode = 1;
                } else {
                    emotionButton.setImageResource(R.drawable.reply_to_keyboard);
                    hideKeyboard();
                    setViewHeight(emotionLayout, keyboardHeight);
                    emotionLayout.setVisibility(View.VISIBLE);
                    inputMode = 2;
                }
                // The picture panel is closed in both branches, so at most one panel is ever
                // visible.
                picLayout.setVisibility(View.GONE);
                scrollToBottom();

                if (picAdapter != null && picAdapter.hasImages()) {
                    extendButton.setImageResource(R.drawable.reply_to_extend2);
                } else {
                    extendButton.setImageResource(R.drawable.reply_to_extend);
                }
            }
        });
        // Works like the emoji button, but for the picture panel. The adapter is created the first
        // time the panel opens, so picAdapter stays null until then.
        extendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emotionButton.setImageResource(R.drawable.reply_to_emoji);
                if (inputMode == 3) {
                    picLayout.setVisibility(View.GONE);
                    showKeyboard();
                    inputMode = 1;
                } else {
                    keyboardHeight = AllOnlineApp.screenHeight / 3;
                    emotionButton.setImageResource(R.drawable.reply_to_emoji);

                    extendButton.setImageResource(R.drawable.reply_to_keyboard);
                    hideKeyboard();
                    setViewHeight(picLayout, keyboardHeight);
                    picLayout.setVisibility(View.VISIBLE);
                    if (picAdapter == null) {
                        // On each change in the grid, send is enabled or disabled by whether the
                        // text box has text. The icon keeps the keyboard glyph because the panel
                        // is open.
                        picAdapter = new PicGridAdapter(CommunityTopicDetailActivity.this, new PicGridAdapter.OnChangeListener() {
                            @Override
                            public void onChanged() {
                                boolean haveContent = replyEdit != null && !TextUtils.isEmpty(replyEdit.getText().toString());

                                extendButton.setImageResource(R.drawable.reply_to_keyboard);
                                ListViewStyles.setSendEnabled(sendButton, haveContent);
                            }
                        });
                        picGridView.setAdapter(picAdapter);
                    }
                    inputMode = 3;
                }
                scrollToBottom();
            }
        });
        // Runs on every layout of the root view to track the soft keyboard. A gap of more than 100
        // px between the window root and this view counts as the keyboard being visible. The
        // listener then measures the keyboard as the window height minus the visible frame and the
        // status bar. When that differs from the last measurement, it resizes both panels to
        // match, so switching between keyboard and panel keeps the bar in place.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                        if (heightDiff > 100) {
                            keyboardVisible = true;
                        } else {
                            // 键盘不可见
                            keyboardVisible = false;
                        }
                        // Once a height is known, a new measurement is taken only in two cases:
                        // while keyboardHeight still holds the screenHeight / 3 value set by the
                        // panel buttons, or on the very first layout. Otherwise the pass stops
                        // here.
                        if (keyboardHeight > 0) {
                            // 有过了最开始的键盘弹出后的键盘高度
                            if ((keyboardHeight == AllOnlineApp.screenHeight / 3)
                                    || firstLayout) {
                                firstLayout = false;
                            } else {
                                return;
                            }
                        }
                        // Example: a 1920 px window whose visible frame runs from 72 to 1100 gives
                        // 1920 - 1028 = 892, and a 72 px status bar brings that down to 820.
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getRootView().getHeight();
                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        keyboardHeight = screenHeight - (r.bottom - r.top);
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            keyboardHeight = keyboardHeight - getResources().getDimensionPixelSize(resourceId);
                        }
                        if (lastKeyboardHeight != keyboardHeight) {
                            lastKeyboardHeight = keyboardHeight;

                            // Only a positive height changes anything. A zero height while typing,
                            // meaning no keyboard, leaves the panels alone.
                            if (keyboardHeight != 0 || inputMode != 1) {
                                if (keyboardHeight > 0) {
                                    // If either panel already has this height, nothing is resized.
                                    // Otherwise both panels take the new height, and setViewHeight
                                    // also hides them. Either way the bar returns to typing mode.
                                    if (keyboardHeight == emotionLayout.getHeight()
                                            || keyboardHeight == picLayout.getHeight()) {
                                        inputMode = 1;
                                    } else {
                                        setViewHeight(picLayout, lastKeyboardHeight);
                                        setViewHeight(emotionLayout, lastKeyboardHeight);
                                    }
                                    inputMode = 1;
                                }
                            }
                        }
                    }

                });

        replyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send stays enabled while there is text or at least one attached image. An empty
                // box when no picture adapter exists yet counts as having no image.
                if (TextUtils.isEmpty(s) && (picAdapter == null || picAdapter.getImages().size() <= 0)) {
                    ListViewStyles.setSendEnabled(sendButton, false);
                } else {
                    ListViewStyles.setSendEnabled(sendButton, true);
                }
            }
        });

        picGridView.setOnItemClickListener(picItemClickListener);

    }

    /**
     * Reads the bind flag of the signed-in community user. The picture panel's second cell
     * requires this flag before opening the red packet composer.
     */
    private boolean isWechatBinded() {
        return AllOnlineApp.getCommunityUser().isWechatBinded();
    }

    /**
     * Handles the first two grid cells. Cell 0 picks a photo when it is the add placeholder, or
     * previews the chosen one otherwise. Cell 1 opens CommunityAddTopicActivity with
     * new_topic_type 2 after the bind check.
     */
    private AdapterView.OnItemClickListener picItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                ImageInfo current = CommunityTopicDetailActivity.this.picAdapter.getFirstItem();
                if (current != null) {
                    if (current.isAddButton) {
                        // The picker is limited to a single photo, with the camera shown and no
                        // crop or filter step. This matches onImagesPicked, which adds only the
                        // first result to the grid.
                        CameraSdkParameterInfo camera_parameter_info = new CameraSdkParameterInfo();
                        camera_parameter_info.setSingle_mode(true);
                        camera_parameter_info.setShow_camera(true);
                        camera_parameter_info.setMax_image(1);
                        camera_parameter_info.setCroper_image(false);
                        camera_parameter_info.setFilter_image(false);
                        Intent cameraintent = new Intent(CommunityTopicDetailActivity.this,
                                PhotoPickActivity.class);
                        Bundle cameraBundle = new Bundle();
                        cameraBundle.putSerializable("extra_camerasdk_parameter", camera_parameter_info);
                        cameraintent.putExtras(cameraBundle);
                        // Request code 200 routes the result to onImagesPicked with isCamera true.
                        startActivityForResult(cameraintent, 200);
                        overridePendingTransition(R.anim.zoom_enter, 0);
                    } else {
                        Intent intent_preview = new Intent(CommunityTopicDetailActivity.this,
                                PreviewActivity.class);
                        Bundle cameraBundle = new Bundle();
                        CameraSdkParameterInfo camera_parameter_info = new CameraSdkParameterInfo();
                        camera_parameter_info.setPosition(position);
                        ArrayList<String> images = new ArrayList<String>();
                        images.add(picAdapter.getFirstItem().getSource_image());
                        camera_parameter_info.setImage_list(images);// 设置图片列表
                        cameraBundle.putSerializable("extra_camerasdk_parameter", camera_parameter_info);
                        intent_preview.putExtras(cameraBundle);
                        // Request code 300 routes the preview result to onImagesPicked with
                        // isCamera false. The preview receives only the current first image.
                        startActivityForResult(intent_preview, 300);
                    }
                }
            } else if (position == 1) {
                if (!isWechatBinded()) {
                    //跳到绑定微信的界面
                    Intent intent = new Intent(CommunityTopicDetailActivity.this, BindWechatActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CommunityTopicDetailActivity.this, CommunityAddTopicActivity.class);
                    intent.putExtra("new_topic_type", 2);
                    // The composer's result comes back under request code 1005 and is handed to
                    // replyWithRedPacket. The panel closes right away, so the bar is in typing
                    // mode on return.
                    startActivityForResult(intent, 1005);
                    picLayout.setVisibility(View.GONE);
                    inputMode = 1;
                    if (picAdapter != null && picAdapter.hasImages()) {
                        extendButton.setImageResource(R.drawable.reply_to_extend2);
                    } else {
                        extendButton.setImageResource(R.drawable.reply_to_extend);
                    }
                }
            }
        }
    };


    /**
     * Sees every touch before the views do. A press that lands outside the focused view, the reply
     * bar and both panels closes whatever input is open while keeping the current draft. It also
     * records in hideReplyOnTouch whether this tap was used to dismiss input.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ListViewStyles.isTouchOutside(getCurrentFocus(), ev) &&// 不是点在当前焦点上
                    ListViewStyles.isTouchOutside(replyInputLayout, ev) && // 不是点在会话输入栏上
                    ListViewStyles.isTouchOutside(emotionLayout, ev) &&
                    ListViewStyles.isTouchOutside(picLayout, ev)) {
                if (keyboardVisible || emotionLayout.getVisibility() != View.GONE || picLayout.getVisibility() != View.GONE) {
                    saveDraft();
                    hideReplyOnTouch = true;
                    inputMode = 1;
                    hideKeyboard();
                    restoreDraft();
                    emotionButton.setImageResource(R.drawable.reply_to_emoji);
                    if (picAdapter != null && picAdapter.hasImages()) {
                        extendButton.setImageResource(R.drawable.reply_to_extend2);
                    } else {
                        extendButton.setImageResource(R.drawable.reply_to_extend);
                    }
                } else {
                    hideReplyOnTouch = false;
                }
            } else {
                hideReplyOnTouch = false;
            }
        }
        // Normal dispatch follows for every event, including the press that closed the input, so
        // the list still receives it. onTouchEvent runs only when no view consumed the event.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Validates and sends the reply in the box. Checks run in order: topic validity, login,
     * something to send, at most 300 characters of trimmed text, then network. The box, drafts and
     * picture grid are cleared before the request starts, and the images are kept in
     * selectedImages for the upload chain.
     */
    public synchronized void submitComment() {
        if (SectionUtil.isTopicValid(topic)) {
            replyText = replyEdit.getText().toString().trim();
            if (StringUtils.isLogin()) {
                // Reset on every call because the upload callbacks read selectedImages and
                // currentImageIndex as shared state.
                selectedImages = null;
                currentImageIndex = 0;
                if (picAdapter != null) {
                    selectedImages = picAdapter.getImages();
                }
                if (TextUtils.isEmpty(replyText) && (selectedImages == null || selectedImages.size() <= 0)) {
                    StringUtils.showToast(R.string.reply_is_empty);
                } else {
                    // The limit counts characters of the trimmed text, so 300 characters pass and
                    // 301 are refused with the limit shown in the toast.
                    if (replyText.length() > 300) {
                        StringUtils.showToast(String.format(getString(R.string.exceed_repley_lenght), 300));
                    } else {
                        if (!NetworkUtil.getInstance().isConnected()) {
                            StringUtils.showToast(R.string.network_error);
                        } else {
                            replyEdit.setHint("");
                            replyEdit.setText("");
                            // reset drafts
                            replyDrafts.clear();
                            if (picAdapter != null) {
                                picAdapter.clear();
                                extendButton.setImageResource(R.drawable.reply_to_extend);
                            }
                            // 设置按钮样式
                            ListViewStyles.setSendEnabled(sendButton, false);

                            if (topic != null && topic.getSection() != null) {
                                showProgress(getString(R.string.reply_ing));
                                // With images, uploadImagesFrom starts the first upload, each
                                // success starts the next, and sendReply runs after the last one.
                                // It returns false when no image has a usable path, and then the
                                // reply is sent at once.
                                if (selectedImages != null && selectedImages.size() > 0) {
                                    // 先上传图片，传完后再发评论
                                    if (!uploadImagesFrom(0)) {
                                        sendReply();
                                    }
                                } else {
                                    sendReply();
                                }

                            } else {
                                StringUtils.showToast(R.string.reply_failed);
                            }
                        }
                    }
                }
            } else {
                StringUtils.goLogin(CommunityTopicDetailActivity.this);
            }
            // The keyboard closes after every attempt on a valid topic, whether the reply was
            // sent, refused or redirected to login.
            hideKeyboard();
        }
    }

    /**
     * Image used for sharing. PictureLoadTask fills it on a background thread and handler reads it
     * on the thread that created the handler. onDestroy recycles it.
     */
    Bitmap shareBitmap = null;

    /**
     * Message 0 is the signal from PictureLoadTask that shareBitmap is ready or stayed null. It
     * moves the share call off the worker thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    share(shareBitmap);
                    break;
            }

        }

        ;
    };

    /**
     * Loads the topic's first picture into shareBitmap off the main thread, then always posts
     * message 0 so the share happens even when there is no picture.
     */
    class PictureLoadTask implements Runnable {

        @Override
        public void run() {
            ArrayList<Picture> items = topic.getPictures();
            if (items != null && items.size() > 0) {
                String path = items.get(0).getPicture();//取第一张图
                shareBitmap = CacheDirUtil.loadBitmap(path);
            }
            handler.sendEmptyMessage(0); // with no picture the share falls back to the app icon
        }
    }

    /**
     * Frees the share image held in shareBitmap when the screen goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    /**
     * Hands the possibly refreshed topic back to the caller with RESULT_OK, and also publishes it
     * through TopicAdapterHelper.lastTopic, before finishing.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("topicData", topic);
        setResult(RESULT_OK, intent);

        TopicAdapterHelper.lastTopic = topic;
        finish();
    }

    /**
     * The right action bar button opens the operations menu for the topic's owner and acts as a
     * new-topic shortcut for everyone else.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                onBackPressed();
                break;
            case R.id.actionbar_right:
                if (topicUser != null && StringUtils.isMe(topicUser)) {
                    showOperations(null);
                } else {
                    addTopic();
                }
                break;
            case R.id.send:
                inputMode = 1; // 回到普通模式
                extendButton.setImageResource(R.drawable.reply_to_extend);
                emotionButton.setImageResource(R.drawable.reply_to_emoji);
                // A tap within 500 ms of the last accepted send is dropped. For example, a second
                // tap 300 ms after the first does nothing, so a double tap produces one
                // submitComment call.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastSendTime > 500) {
                    lastSendTime = currentTime;
                    submitComment();
                }
                break;
            case R.id.praiseLayout:
                Intent praiseListIntent = new Intent(this, PraiseUsersActivity.class);
                praiseListIntent.putExtra("topicData", topic);
                startActivity(praiseListIntent);
                break;
        }
    }

    /**
     * Opens the composer in red packet mode. The current section is preselected unless its id is
     * empty or "0".
     */
    private void addRedPacketTopic() {
        Intent pubIntent = new Intent(this, CommunityAddTopicActivity.class);
        pubIntent.putExtra("new_topic_type", 1);
        if (topic != null && topic.getSection() != null && !TextUtils.isEmpty(topic.getSection().getId()) && !topic.getSection().getId().equals("0")) {
            pubIntent.putExtra("sectionData", topic.getSection());
        }
        startActivityForResult(pubIntent, 1003);
    }

    /**
     * Same as addRedPacketTopic but without the type extra, and it also logs an analytics event.
     * Both use request code 1003, whose OK result this screen forwards to its caller before
     * finishing.
     */
    private void addTopic() {
        Intent pubIntent = new Intent(this, CommunityAddTopicActivity.class);
        if (topic != null && topic.getSection() != null && !TextUtils.isEmpty(topic.getSection().getId()) && !topic.getSection().getId().equals("0")) {
            pubIntent.putExtra("sectionData", topic.getSection());
        }
        startActivityForResult(pubIntent, 1003);
        MobclickAgent.onEvent(this, "addtopic_from_topic_detail");
    }

    /**
     * After the first resume, copies the follow state of a user changed elsewhere onto the topic
     * author when the uids match, then reloads the topic.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            if (topicUser != null && TopicAdapterHelper.changedUser != null
                    && TopicAdapterHelper.changedUser.getUid().equals(topicUser.getUid())) {
                topicUser.setListen(TopicAdapterHelper.changedUser.getListen());
            }
            loadTopic();
        }
    }

    /**
     * Waits 500 ms before moving the list selection to its item count, so the move happens after
     * pending layout changes.
     */
    private void scrollToBottom() {
        refreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ListView) refreshListView.getRefreshableView()).setSelection(((ListView) refreshListView.getRefreshableView()).getCount());
            }
        }, 500l);
    }

    /**
     * Also hides the view, so callers that want it shown must set it visible afterwards. The cast
     * requires the view's parent to be a LinearLayout.
     */
    private void setViewHeight(View view, int height) {
        view.setVisibility(View.GONE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Lets the root layout listener take one measurement after a height is known, even when
     * keyboardHeight no longer holds the default. It is cleared on first use.
     */
    boolean firstLayout = true;

    /**
     * Stores the box text under the current target's uid, or under "0" for the topic. Empty text
     * is stored only over an existing draft, so clearing the box erases a saved draft but never
     * creates an empty one.
     */
    private void saveDraft() {
        // save edit input
        String uid = "0";
        if (replyToUser != null) {
            uid = replyToUser.getUid();
        }
        if (replyDrafts.containsKey(uid) || !TextUtils.isEmpty(replyEdit.getText().toString())) {
            replyDrafts.put(uid, replyEdit.getText().toString());
        }
    }

    /**
     * Loads the target's draft with emoji codes rendered and the cursor at its end. With no draft
     * the box is emptied, so text typed for one target never carries over to another.
     */
    private void restoreDraft() {
        // restore edit input
        String uid = "0";
        if (replyToUser != null) {
            uid = replyToUser.getUid();
        }
        if (replyDrafts.containsKey(uid) && !TextUtils.isEmpty(replyDrafts.get(uid))) {
            replyEdit.setText(EmojiUtil.parseEmoji(this, replyEdit, replyDrafts.get(uid)));
            replyEdit.setSelection(replyDrafts.get(uid).length());
        } else {
            replyEdit.setText("");
        }
    }

    /**
     * Focuses the box, which also fires the focus listener's login check, then asks both the
     * window and the input manager to show the keyboard and resets both button icons. Any
     * exception is swallowed.
     */
    private void showKeyboard() {
        try {
            replyEdit.requestFocus();
            scrollToBottom();
            getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            inputMethodManager.showSoftInput(replyEdit, InputMethodManager.SHOW_FORCED);
            emotionButton.setImageResource(R.drawable.reply_to_emoji);
            if (picAdapter != null && picAdapter.hasImages()) {
                extendButton.setImageResource(R.drawable.reply_to_extend2);
            } else {
                extendButton.setImageResource(R.drawable.reply_to_extend);
            }
        } catch (Exception e) {
            // no thing
        }
    }

    /**
     * Closes both panels and the keyboard and sets typing mode. The always-hidden soft input state
     * keeps the window from reopening the keyboard when focus returns.
     */
    private void hideKeyboard() {
        try {
            picLayout.setVisibility(View.GONE);
            emotionLayout.setVisibility(View.GONE);
            inputMode = 1;
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            inputMethodManager.hideSoftInputFromWindow(
                    replyEdit.getWindowToken(), 0);
        } catch (Exception e) {
            // no thing
        }
    }

    /*
     * 获取话题详情
     */
    private void loadTopic() {
        // Fetches the topic again. On success it replaces topic and topicUser and redraws the
        // detail row. Either way it ends the pull-to-refresh animation.
        addDisposable(ApiClient.getApi().getTopicDetail(AppSession.getInstance().getToken(), topic.getId(),
                SectionUtil.getCityCode(topic), "GOOGLE").compose(
                RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(
                new ApiSubscriber<RespCommunityTopic>(this) {
                    @Override
                    public void onNext(RespCommunityTopic result) {
                        onSuccess(result);
                    }

                    public void onSuccess(RespCommunityTopic result) {
                        refreshListView.onRefreshComplete();
                        topic = result.getData();
                        topicUser = topic.getUser();
                        refreshTopicView();
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        refreshListView.onRefreshComplete();
                        if (e.getErrCode() == 2006) { //话题不存在
                            StringUtils.showToast(StringUtils.getResString(R.string.topic_not_exist));
                        }
                    }
                }));
    }

    /**
     * Paging cursor returned with each reply page. 0 means start from the beginning and is sent as
     * "0"; any other value is sent through StringUtils.formatDouble with six decimals.
     */
    public double readPointer = 0;
    /**
     * Id half of the cursor, sent alongside readPointer and reset to "0" with it.
     */
    public String readId = "0";
    public int loadMode = 0; // 0 refresh 1 more
    private CommunityReplys repliesResponse;

    /**
     * Returns to the first page, so the next loadReplies replaces the list instead of appending to
     * it.
     */
    public void resetPaging() {
        loadMode = 0;
        readPointer = 0;
        readId = "0";
    }

    /**
     * Requests up to pageSize replies after the saved cursor. A zero pointer forces refresh mode
     * even on a pull-up, so without a cursor the list is rebuilt from the top.
     */
    private void loadReplies() {
        if (readPointer == 0) {
            loadMode = 0;
        }
        addDisposable(ApiClient
                .getApi()
                .getReplies(AppSession.getInstance().getToken(),
                        topic.getId(),
                        SectionUtil.getCityCode(topic),
                        readPointer == 0 ? "0" : StringUtils.formatDouble(readPointer, 6),
                        readId,
                        pageSize,
                        "GOOGLE").compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse()).subscribeWith(
                        new ApiSubscriber<RespCommunityReplys>(this) {
                            @Override
                            public void onNext(RespCommunityReplys result) {
                                onSuccess(result);
                            }

                            public void onSuccess(RespCommunityReplys result) {
                                refreshListView.onRefreshComplete();
                                onRepliesLoaded(result.getData());
                            }

                            @Override
                            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                                refreshListView.onRefreshComplete();
                            }
                        }));
    }

    public final int pageSize = 30;

    /**
     * Reloads the topic and the current reply page together, but only when the topic passes
     * SectionUtil's check. The two requests run independently and their callbacks may arrive in
     * either order.
     */
    public void dataRefresh(int status) {
        if (SectionUtil.isTopicValid(topic)) {
            loadTopic();
            loadReplies();
        }
    }

    /**
     * The right button becomes a more menu only on one's own topic. For other authors, or an
     * unknown author, it is hidden here, even though initViews made it visible.
     */
    public void refreshTopicView() {
        if (topicUser == null) {
            rightButton.setVisibility(View.GONE);
        } else if (StringUtils.isMe(topicUser)) {
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setImageResource(R.drawable.more);
        } else {
            rightButton.setVisibility(View.GONE);
        }
        headerView.setData(topic, true);
        if (topicUser != null) {
        }
        // The content grid is sized from the content view's current width before the topic is
        // bound to it.
        contentView.setGridViewWidth(contentView.getWidth());
        contentView.setData(topic, Integer.MAX_VALUE);
        // update praise
        if (topic.getPraise_user() != null) {
            praiseUsers = topic.getPraise_user();
            if (praiseUsers != null && praiseUsers.size() > 0) {
                ListViewStyles.showPraiseUsers(this, praiserIconList, praiseUsers, 7);
                praiseCountView.setText(String.format(getString(R.string.praise_count), praiseUsers.size()));
            }
        }
        updatePraiseView();
    }

    /**
     * Applies one page of replies. The cursor is saved first. Refresh mode then replaces the list,
     * while load-more mode drops locally posted replies before appending the page. Any input that
     * is not a CommunityReplys is ignored.
     */
    public void onRepliesLoaded(Object result) {
        if (result instanceof CommunityReplys) {
            repliesResponse = (CommunityReplys) result;
            // save read pointer
            readPointer = repliesResponse.getReadpos().getPointer();
            readId = repliesResponse.getReadpos().getId();
            ArrayList<CommunityReply> replies = repliesResponse.getReply();
            // A missing reply array is treated as an empty page.
            if (replies == null) {
                replies = new ArrayList<>();
            }
            if (loadMode == 0) {
                replyList.clear();
            } else if (loadMode == 1) {
                if (newReplies.size() > 0) {
                    replyList.removeAll(newReplies);
                }
            }
            newReplies.clear();
            if (replies.size() > 0) {
                replyList.addAll(replies);
            }
            // the list may have been cleared or shrunk above even when no replies came
            replyAdapter.notifyDataSetChanged();
            if (showKeyboardOnStart) {
                showKeyboardOnStart = false;
                showKeyboard();
            }
            // After a refresh, pull-up is offered only when there is at least one reply. A
            // load-more that brings nothing shows a no-more-data toast instead.
            if (loadMode == 0) {
                if (replyList.size() == 0) {
                    // reset to pull from start
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
            } else if (loadMode == 1 && replies.size() == 0) {
                // no more data
                Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
            }
            if (initialUser != null) {
                initialUser = null;
                // scroll to the newest reply
                scrollToBottom();
            }
        }
    }

    /**
     * Builds the popup menu. With a null reply on one's own topic it offers delete, plus new topic
     * and new red packet topic when the topic's city matches the user's chosen city. With one's
     * own reply it offers delete. Any other call shows the popup with an empty list and message id
     * 0.
     */
    private void showOperations(final CommunityReply reply) {
        ArrayList<TextSet> textSets = new ArrayList<>();
        int topMessageId = 0;
        if (reply == null && StringUtils.isMe(topicUser)) {
            // delete topic
            topMessageId = R.string.delete_topic_desc;
            TextSet deleteTopic = new TextSet(R.string.delete, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String siteId = "0";
                    if (topic.getSection() != null) {
                        siteId = topic.getSection().getId();
                    }
                    // Deleting the topic sends its id with "0" for both the topic id and the
                    // target user. The section id falls back to "0" when the topic has no section.
                    delete(false, topic.getId(), "0", "0", siteId);
                }
            });
            textSets.add(deleteTopic);

            String cityCode = SectionUtil.getCityCode(topic);
            boolean validCityCode = true;
            // A null city code counts as a match. A mismatch is written to the log, and the two
            // create entries are left out.
            if (cityCode != null && !cityCode.equals(AllOnlineApp.getCommunityUser().getQuerycity())) {
                validCityCode = false;
                LogUtil.getInstance().write("CommunityTopicDetailActivity", "删帖，" +
                        "citycode equals return false, topic cityCode is " + cityCode + " userSelectedCityCode is " +
                        AllOnlineApp.getCommunityUser().getQuerycity() +
                        " topicId is " + topic.getId());
            }
            if (validCityCode) {
                TextSet addTopic = new TextSet(R.string.add_topic, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addTopic();
                    }
                });
                TextSet newRedTopic = new TextSet(R.string.new_topic_redpacket, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addRedPacketTopic();
                    }
                });
                textSets.add(addTopic);
                textSets.add(newRedTopic);
            }

        } else {
            if (reply != null && StringUtils.isMe(reply.getReply_user())) {
                // delete reply
                topMessageId = R.string.delete_reply_desc;
                TextSet deleteReply = new TextSet(R.string.delete, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String toUserId = "0";
                        if (reply.getTo_user() != null) {
                            toUserId = reply.getTo_user().getUid();
                        }
                        // Remembered so that the success callback can find and remove this row
                        // from replyList.
                        deleteReplyId = reply.getId();
                        String siteId = "0";
                        if (topic.getSection() != null) {
                            siteId = topic.getSection().getId();
                        }
                        delete(true, deleteReplyId, topic.getId(), toUserId, siteId);
                    }
                });
                textSets.add(deleteReply);
            }
        }
        PopupListUtil.show(this, rootView, topMessageId, textSets, true);
    }

    /**
     * One endpoint handles both kinds of delete. For a reply, success lowers the count, removes
     * the first row whose id equals deleteReplyId, and refreshes the list. For the topic, success
     * records its id in TopicAdapterHelper, returns result code 1123 and closes the screen. A
     * failure only shows the server message.
     */
    private void delete(final boolean isDeletingReply, String id, String topicId, String toUserId, String siteId) {
        addDisposable(ApiClient.getApi().delete(AppSession.getInstance().getToken(), id, topicId, toUserId, siteId, SectionUtil.getCityCode(topic)).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber<RespBase>(this) {
            @Override
            public void onNext(RespBase result) {
                onSuccess(result);
            }

            public void onSuccess(RespBase result) {
                if (isDeletingReply) {
                    StringUtils.showToast(getString(R.string.delete_success));
                    updateReplyCount(-1);
                    for (int i = 0; i < replyList.size(); i++) {
                        if (deleteReplyId.equals(replyList.get(i).getId())) {
                            replyList.remove(i);
                            break;
                        }
                    }
                    replyAdapter.notifyDataSetChanged();
                } else {
                    TopicAdapterHelper.deletedTopicId = topic.getId();
                    StringUtils.showToast(R.string.delete_topic_success);
                    setResult(1123);
                    finish();
                }
            }

            @Override
            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                showToast(e.getErrCodeMessage());
            }
        }));
    }

    /**
     * True only when the topic is known and its count is zero or less. A null topic counts as
     * having replies.
     */
    private boolean hasNoReply() {
        return topic != null && topic.getReplycount() <= 0;
    }

    /**
     * Requires login, then praises unless the reply is both one's own and has an id that
     * StringUtils.isEmptyId accepts as empty.
     */
    private void onReplyPraiseClick(final CommunityReply reply, final ReplyView replyView) {
        // operation
        if (StringUtils.checkLogin(CommunityTopicDetailActivity.this)) {
            if (!StringUtils.isMe(reply.getReply_user()) || !StringUtils.isEmptyId(reply.getId())) {
                // normal operation
                praiseReply(reply, replyView);
            }
        }
    }

    /**
     * Flips the praise state on screen first and sends the new flag. On failure it flips the state
     * back, so success needs no handling.
     */
    private void praiseReply(final CommunityReply reply, final ReplyView replyView) {
        StringUtils.togglePraise(reply, replyView);
        addDisposable(ApiClient.getApi().praise(AppSession.getInstance().getToken(), reply.getId(), reply.getPraiseFlag(), SectionUtil.getCityCode(topic)).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber<RespBase>(this) {
            @Override
            public void onNext(RespBase result) {
                onSuccess(result);
            }

            public void onSuccess(RespBase result) {
                // ignore
            }

            @Override
            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                showToast(e.getErrCodeMessage());
                StringUtils.togglePraise(reply, replyView);
            }
        }));
    }

    /**
     * Builds row 0 of the list fresh on every call and stores its widgets in activity fields, so
     * headerView, contentView and the praise views always point at the latest drawn copy.
     * refreshTopicView must run after those lookups because it writes to them.
     */
    private View createDetailView() {
        View view = LayoutInflater.from(this).inflate(R.layout.topic_detail_info, null);

        headerView = (TopicHeaderView) view.findViewById(R.id.topicHeader);
        contentView = (TopicContentView) view.findViewById(R.id.topicContent);
        praiseLayout = view.findViewById(R.id.praiseLayout);
        praiserIconList = (LinearLayout) view.findViewById(R.id.praiserIconList);
        praiseCountView = (TextView) view.findViewById(R.id.praiseCount);

        contentView.setSectionLayout(true);
        // The detail shows the whole topic text with no line limit.
        contentView.contentText.setMaxLines(Integer.MAX_VALUE);
        contentView.setBottomLayoutFlag(2);
        contentView.contentText.setClickable(true);
        contentView.contentText.setBackgroundResource(R.drawable.topic_text_background);
        refreshTopicView();
        praiseLayout.setOnClickListener(this);
        contentView.setOnContentListener(null);

        // Commenting on the topic itself clears the reply target. The previous target's draft is
        // saved first and the topic's draft is loaded afterwards.
        contentView.setOnCommentClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isLogin()) {
                    saveDraft();
                    replyEdit.setHint(R.string.input_comment);
                    replyToUser = null;
                    showKeyboard();
                    restoreDraft();
                } else {
                    StringUtils.goLogin(CommunityTopicDetailActivity.this);
                }
            }
        });
        contentView.setOnPraiseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                praiseTopic();
            }
        });

        // A long press offers a single entry, which copies the topic text to the clipboard.
        contentView.setOnContentLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<TextSet> textSet = new ArrayList<>();
                TextSet copy = new TextSet(
                        android.R.string.copy,
                        true,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (topic != null) {
                                    ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    clip.setText(topic.getContent());
                                    Toast.makeText(
                                            CommunityTopicDetailActivity.this,
                                            R.string.copy_to_clipboard,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                textSet.add(copy);
                PopupListUtil.show(CommunityTopicDetailActivity.this, rootView, 0, textSet, true);
                return true;
            }
        });

        // For a red packet topic, the first picture is loaded in the background before sharing.
        // Otherwise the share uses whatever image is already cached.
        contentView.setShareClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared first so that share falls back to the cache or the icon rather than
                // reusing an image from an earlier tap.
                shareBitmap = null;
                if (topic.getMark() != null && topic.getMark().getRedpacket() != 0) {
                    new Thread(new PictureLoadTask()).start();
                } else {
                    share(shareBitmap);
                }

            }
        });


        return view;
    }

    /**
     * 顶
     */
    private void praiseTopic() {
        // increase count immediately not get from server
        StringUtils.togglePraise(topic, contentView);

        // Sends the flag as toggled above. Success broadcasts the topic to other screens and
        // reloads it to get the server's count; failure toggles the state back.
        addDisposable(ApiClient.getApi().praise(AppSession.getInstance().getToken(), topic.getId(), topic.getPraise_flag(), SectionUtil.getCityCode(topic)).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber<RespBase>(this) {
            @Override
            public void onNext(RespBase result) {
                onSuccess(result);
            }

            public void onSuccess(RespBase result) {
                CommunityBroadcastUtils.send(CommunityTopicDetailActivity.this, CommunityBroadcastUtils.OpType.UPDATE_TOPIC_PARISE_NUM, CommunityBroadcastUtils.OpObj.TOPIC, topic.getId(), topic);
                loadTopic();
            }

            @Override
            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                showToast(e.getErrCodeMessage());
                StringUtils.togglePraise(topic, contentView);
            }
        }));
    }

    /**
     * Picks an image in this order: the bitmap passed in, the cached full picture, the cached
     * thumbnail, then the share icon. The text is the topic content, or the share description when
     * the content is empty. Title and address come from the topic's share info, with an address
     * built from the user's city and the topic id as fallback.
     */
    private void share(Bitmap picBitmap) {
        if (topic != null) {
            ArrayList<Picture> items = topic.getPictures();
            if (items != null && items.size() > 0 && picBitmap == null) {
                picBitmap = CacheDirUtil.getBitmapFromCache(items.get(0).getPicture());//取第一张图
                if (picBitmap == null) {
                    picBitmap = CacheDirUtil.getBitmapFromCache(items.get(0).getThumbnailUrl());
                }
            }
            if (picBitmap == null) {
                picBitmap = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_share));
            }

            String shareTitle = "";
            String shareCont = "";
            String shareUrl = "";
            String shareFlag = "";
            shareFlag = getString(R.string.share_weibo_flag);

            CommunityShare shareInfo = topic.getShare();

            if (!TextUtils.isEmpty(topic.getContent())) {
                shareCont = topic.getContent();
            } else {
                if (shareInfo != null) {
                    shareCont = shareInfo.getDescription();
                }
            }

            if (shareInfo != null) {
                shareUrl = shareInfo.getUrl();
                shareTitle = shareInfo.getTitle();
            }
            if (TextUtils.isEmpty(shareUrl)) {
                shareUrl = "http://share.example/post/#/?citycode=" + AllOnlineApp.getCommunityUser().getQuerycity() + "&postid=" + topic.getId();
            }

            UmengShareUtils.share(this, shareTitle, shareCont, shareCont, picBitmap, shareUrl, shareFlag);
        } else {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private long lastSendTime = 0;

    /**
     * Posts the text and red packet id returned by the composer as a reply, then builds
     * pendingReply marked with a red packet flag of 1. The reply target is consumed here in the
     * same way as in sendReply.
     */
    private void replyWithRedPacket(Intent data) {
        if (StringUtils.isLogin()) {
            String content = data.getStringExtra("reply_content");
            RedPacketInfo info = (RedPacketInfo) data.getSerializableExtra("reply_redpacket_info");
            if (!NetworkUtil.getInstance().isConnected()) {
                StringUtils.showToast(R.string.network_error);
            } else {
                if (topic != null && topic.getSection() != null) {
                    String toUserId = "0";
                    CommunityUser targetUser = null;
                    if (replyToUser != null) {
                        // A separate user object with uid, name and image is kept for the local
                        // reply, and the target is cleared so the next reply goes to the topic.
                        targetUser = new CommunityUser(replyToUser.getUid(), replyToUser.getName(), replyToUser.getImg());
                        toUserId = replyToUser.getUid();
                        replyToUser = null;
                    }

                    postReply(topic.getId(), topic.getSection().getId(), toUserId, content, null, info.getRedpacket_id());

                    CommunityMark mark = new CommunityMark();
                    mark.setRedpacket(1);
                    pendingReply = new CommunityReply("", content, AllOnlineApp.getCommunityUser(), mark, info);
                    pendingReply.setTo_user(targetUser);
                }
            }
        } else {
            StringUtils.goLogin(CommunityTopicDetailActivity.this);
        }
    }

    /**
     * Sends the text as a multipart form field and the other values as request parameters. picInfo
     * is null for red packet replies and redPacketId is null for picture replies. On success,
     * pendingReply gets the server id and the current time in whole seconds (1234567 ms becomes
     * "1234"), is counted, and is appended to both replyList and newReplies.
     */
    private void postReply(String id, String siteId, String toUserId, String content, String picInfo, String redPacketId) {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", content)
                .build();
        addDisposable(ApiClient.getApi().reply(AppSession.getInstance().getToken(), id, siteId, toUserId, SectionUtil.getCityCode(topic), picInfo, redPacketId, "GOOGLE", body).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber<RespReply>(this) {
            @Override
            public void onNext(RespReply result) {
                onSuccess(result);
            }

            public void onSuccess(RespReply result) {
                if (result != null && result.getData() != null) {
                    pendingReply.setId(result.getData().getId());
                    pendingReply.setCreate_time("" + System.currentTimeMillis() / 1000L);
                }
                updateReplyCount(1);
                newReplies.add(pendingReply);
                replyList.add(pendingReply);
                replyAdapter.notifyDataSetChanged();
                scrollToBottom();
            }

            @Override
            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                if (e.getErrCode() == 2011) { //权限不足
                    showToast(getString(R.string.no_authority));
                } else {
                    showToast(getString(R.string.reply_failed));
                }
            }
        }));
    }

    /**
     * Turns picker or preview results into ImageInfo objects. For a preview result, a path already
     * in the grid reuses that entry so its data is kept. Camera picks are written to disk on a
     * worker thread under a progress dialog, and then the first saved image is added. A preview
     * result adds its first image straight away.
     */
    private void onImagesPicked(Bundle bundle, final boolean isCamera) {
        if (bundle != null) {
            CameraSdkParameterInfo info = (CameraSdkParameterInfo) bundle
                    .getSerializable("extra_camerasdk_parameter");
            ArrayList<String> list = info.getImage_list(); // 如果是从预览界面的话，那么这个list的数量是1
            final ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // 这个时候，就间接表示可以点软键盘按钮回到键盘的输入状态了
                    extendButton
                            .setImageResource(R.drawable.reply_to_keyboard);
                    ListViewStyles.setSendEnabled(sendButton, true);
                    ImageInfo imageInfo = new ImageInfo();
                    // 需要考虑预览的那个最终得到的图片，和预览之前的那张图片，是同一张图片的情况
                    if (!isCamera) {
                        for (int j = 0; j < picAdapter.getCount(); j++) {
                            // 判断这两个图片的路径是不是一样的，一样的话，那么就认为是同一份图片
                            if (!picAdapter.getImageInfo(j).isAddButton // 不是加号的图片按钮
                                    && list.get(i).equals(
                                    picAdapter.getImageInfo(j).getSource_image())) {
                                imageInfo = picAdapter.getImageInfo(j);
                                break;
                            }
                        }
                    }
                    imageInfo.setSource_image(list.get(i));
                    images.add(imageInfo);
                }
                if (isCamera) {
                    showProgress(getString(R.string.is_doing));
                    // 相机的话，进行一个写磁盘的操作
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<ImageInfo> waitingList = new ArrayList<ImageInfo>();
                            try {
                                int waitingTotalCount = images.size();
                                long start = System.currentTimeMillis();
                                for (int i = 0; i < waitingTotalCount; i++) {
                                    // A negative result from ImageSaveUtil.save drops that image,
                                    // so only saved images reach the grid.
                                    if (ImageSaveUtil.save(getApplicationContext(), images.get(i)) >= 0) {
                                        waitingList.add(images.get(i));
                                    }
                                }

                            } catch (Exception e) {

                            }
                            // 放到界面上
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        hideLoading();
                                        picAdapter.addImage(waitingList.get(0));
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            if (!isCamera) {
                boolean hasContent;
                if (images != null && images.size() > 0) {
                    hasContent = true;
                    extendButton.setImageResource(R.drawable.reply_to_keyboard);
                } else {
                    extendButton.setImageResource(R.drawable.reply_to_keyboard);
                    // With no image, send follows whether the box holds non-blank text. A null box
                    // counts as having content.
                    hasContent = replyEdit == null || !StringUtils.isBlank(replyEdit.getText().toString());
                }
                // 设置按钮样式
                ListViewStyles.setSendEnabled(sendButton, hasContent);
                picAdapter.addImage(images.get(0));
            }
        }
    }

    /**
     * Last measured keyboard height in pixels, or screenHeight / 3 right after a panel button is
     * pressed. Both panels are sized from it.
     */
    int keyboardHeight;

    /**
     * Trimmed text captured at submit time, so sendReply can still use it after the box has been
     * cleared.
     */
    String replyText;
    /**
     * Images captured at submit time. The upload callbacks fill in each image's server path and
     * domain in place, and sendReply reads them.
     */
    ArrayList<ImageInfo> selectedImages = null;
    /**
     * Index of the image whose upload is currently in flight.
     */
    private int currentImageIndex = 0;
    /**
     * Target of the next reply, or null for the topic. It also keys replyDrafts. sendReply and
     * replyWithRedPacket clear it after use.
     */
    private CommunityUser replyToUser = null;

    /**
     * 依次上传各图片
     */
    private boolean uploadImagesFrom(int index) {
        // Finds the first image at or after index whose path StringUtils.isEmptyId does not
        // reject, starts its upload and returns true. It returns false when none is left, which
        // tells the caller to send now. For example, with image 1 rejected, a call from 1 uploads
        // image 2.
        if (selectedImages == null) {
            return false;
        }
        for (int i = index; i < selectedImages.size(); i++) {
            String img_path = selectedImages.get(i).getSource_image();
            if (!StringUtils.isEmptyId(img_path)) {
                // upload this one
                currentImageIndex = i;
                uploadImage(img_path);
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads one file as a multipart field named content, typed by the MIME type of its path.
     * Success stores the returned path and domain on the current image and moves on to the next;
     * after the last one, sendReply runs. A failure shows the error and the chain stops there.
     */
    private void uploadImage(String imgPath) {
        File file = new File(imgPath);
        RequestBody fileBody = RequestBody.create(
                MediaType.parse(StringUtils.getMimeType(imgPath)), file);
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", file.getName(),
                        fileBody)
                .build();
        addDisposable(ApiClient.getUploadApi().uploadImage(AppSession.getInstance().getToken(), body).compose(RxSchedulers.applySchedulers()).compose(RxSchedulers.handleResponse()).subscribeWith(new ApiSubscriber<RespCommunityImageInfo>(this) {
            @Override
            public void onNext(RespCommunityImageInfo result) {
                onSuccess(result);
            }

            public void onSuccess(RespCommunityImageInfo result) {
                CommunityImageInfo communityImageInfo = result.getData();
                if (communityImageInfo != null) {
                    if (selectedImages == null
                            || currentImageIndex >= selectedImages.size()) {
                        // there is something wrong, but still reply
                        sendReply();
                    } else {
                        selectedImages.get(currentImageIndex)
                                .setImg_path(communityImageInfo.getImg_path());
                        selectedImages.get(currentImageIndex)
                                .setDomain(communityImageInfo.getDomain());
                        currentImageIndex++;
                        if (!uploadImagesFrom(currentImageIndex)) {
                            sendReply();
                        }
                    }
                }
            }

            @Override
            public void onFailure(ExceptionHandle.ResponeThrowable e) {
                showToast(e.getErrCodeMessage());
            }
        }));
    }

    /**
     * Builds picInfo as path,width,height entries joined by a bar, so two images give
     * "a.jpg,640,480|b.jpg,800,600". It also builds a local Picture list whose addresses are
     * domain plus path, then posts everything with the captured text.
     */
    private void sendReply() {
        // send reply request
        String toUserId = "0";
        CommunityUser targetUser = null;
        if (replyToUser != null) {
            targetUser = new CommunityUser(replyToUser.getUid(), replyToUser.getName(), replyToUser.getImg());
            toUserId = replyToUser.getUid();
            replyToUser = null;
        }

        // 准备数据
        ArrayList<Picture> pictures = new ArrayList<Picture>();
        StringBuilder sb = new StringBuilder("");
        if (selectedImages != null && !selectedImages.isEmpty()) {
            for (ImageInfo image : selectedImages) {
                sb.append(image.getImg_path())
                        .append(",")
                        .append(image.getWidth()).append(",")
                        .append(image.getHeight()).append("|");
                Picture picture = new Picture();
                picture.setPicture(image.getDomain() + image.getImg_path());
                picture.setWidth(image.getWidth());
                picture.setHeight(image.getHeight());
                pictures.add(picture);
            }
            // The loop leaves one trailing separator, which is removed here.
            int last_line_index = sb.lastIndexOf("|");
            if (last_line_index > 0) {
                sb.deleteCharAt(last_line_index);
            }
        }
        pendingReply = new CommunityReply("", replyText, AllOnlineApp.getCommunityUser(), pictures);

        pendingReply.setTo_user(targetUser);
        postReply(topic.getId(), topic.getSection().getId(), toUserId, replyText, sb.toString(), null);
    }

    /**
     * Row 0 is always the topic detail, and replies follow from row 1. When the topic reports no
     * replies and none are loaded, a single placeholder row follows instead.
     */
    class ReplyAdapter extends BaseAdapter {
        private ArrayList<CommunityReply> replies;
        private Context context;

        public ReplyAdapter(Context context, ArrayList<CommunityReply> replies) {
            this.context = context;
            this.replies = replies;
        }

        public void setReplies(ArrayList<CommunityReply> replies) {
            this.replies = replies;
            notifyDataSetInvalidated();
        }

        /**
         * Example: 5 loaded replies give 6 rows. None loaded with a reply count of 0 gives 2 rows,
         * the detail plus the placeholder. None loaded while the count is positive gives just the
         * detail row.
         */
        @Override
        public int getCount() {
            // 第0项是话题详情
            return replies != null && replies.size() > 0 ? replies.size() + 1 : hasNoReply() ? 2 : 1;
        }

        /**
         * Takes a reply index, not a list row. Negative or out-of-range indexes give null.
         */
        public CommunityReply getReply(int position) {
            return position >= 0 && replies != null && position < replies.size() ? replies.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getReply(position);
        }

        /**
         * Uses the reply id parsed as a long, or falls back to the position itself past the loaded
         * replies.
         */
        @Override
        public long getItemId(int position) {
            return position >= 0 && replies != null && replies.size() > position ? StringUtils.parseLong(replies.get(position).getId()) : position;
        }

        /**
         * Row 0 is rebuilt on every call and never reuses convertView. A reply row reuses a
         * recycled view only when it carries a ViewHolder tag, which the detail and placeholder
         * rows lack.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (position == 0) {
                // detail info
                view = createDetailView();
            } else if (position == 1 && hasNoReply() && (replies == null || replies.size() == 0)) {
                TextView info = new TextView(context);
                info.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                info.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                info.setTextColor(getResources().getColor(R.color.color_text_l));
                info.setText(getString(R.string.no_reply));
                info.setVisibility(View.VISIBLE);
                info.setBackgroundColor(getResources().getColor(R.color.color_bg));
                view = info;
            } else if (replies != null && replies.size() > 0 && position - 1 < replies.size()) {
                // reply
                final int index = position - 1;

                ViewHolder vh;
                if (convertView != null && (convertView.getTag(R.layout.reply_item)) != null) {
                    vh = (ViewHolder) convertView.getTag(R.layout.reply_item);
                } else {
                    vh = new ViewHolder();

                    View v = LayoutInflater.from(context).inflate(R.layout.reply_item, null);
                    vh.replyView = (ReplyView) v;
                    v.setTag(R.layout.reply_item, vh);

                    view = v;
                }

                final CommunityReply reply = replies.get(index);
                vh.replyView.setData(reply, topic);
                // Listeners are rebound on every bind and capture this row's index and reply, so a
                // recycled view never acts on an old reply.
                vh.replyView.setOnContentListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onReplyClick(index);
                    }
                });

                final ViewHolder finalVh = vh;
                vh.replyView.setOnPraiseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onReplyPraiseClick(reply, finalVh.replyView);
                    }
                });
            }
            return view;
        }

        class ViewHolder {
            private ReplyView replyView;
        }
    }

    /**
     * When the stored IS_STARTED_FROM_BOOT flag is true, the main tab screen is brought to the
     * front before this one closes. This applies to every exit path, including back, delete and
     * forwarded composer results.
     */
    @Override
    public void finish() {
        if (PrefsUtil.getBoolean("IS_STARTED_FROM_BOOT", false)) {
            Intent main = new Intent();
            main.setClass(this, TabActionActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(main);
        }
        super.finish();
    }

    /**
     * Routes results by request code. 200 and 300 are picker and preview results. 1003 is the
     * topic composer, whose OK result is forwarded to this screen's caller as result code 1004
     * before closing. 1005 is the red packet composer, and any non-null data from it is sent
     * whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                onImagesPicked(bundle, true);
            }
        } else if (requestCode == 300) {
            if (data != null) {
                onImagesPicked(data.getExtras(), false);
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK && data != null) {
                setResult(1004, data);
                finish();
            }
        } else if (requestCode == 1005) {
            if (data != null) {
                replyWithRedPacket(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
