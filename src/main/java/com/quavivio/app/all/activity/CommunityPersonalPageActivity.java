/*
 * Shows another community user's page. The user passed in the "userData" intent extra fills the
 * title and header, and a PersonalFragment for that user is placed in the sticky layout's inner
 * container. Refreshing fetches that user's latest profile by uid, rebinds the header and reloads
 * the fragment, which also receives this activity as its refresh listener. Tapping the avatar
 * opens a full-screen preview of the user's image.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.community.PersonalFragment;
import com.quavivio.app.all.widget.UserHeadView;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.RespCommunityUser;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.FragmentUtil;
import com.quavivio.app.util.StringUtils;
import com.muzhi.camerasdk.PreviewActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.zhy.view.StickyNavLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class CommunityPersonalPageActivity extends BaseActivityY
        implements View.OnClickListener, StickyNavLayout.OnRefreshListener {

    private View rootView;
    private Context context;
    private StickyNavLayout navLayout;
    private View titleBarView;
    private View backButton;
    private View moreButton;
    private TextView titleText;
    private ProgressBar refreshProgress;
    private UserHeadView headView;
    private PersonalFragment personalFragment;
    /**
     * Starts as an empty user but is replaced by the intent extra, which can be null. Every use
     * below except the menu click checks for null.
     */
    private CommunityUser user = new CommunityUser();
    private int lastIndex = -1;
    private int savedIndex = -1;
    private int selectedIndex = -1;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        rootView = getLayoutInflater().inflate(R.layout.community_personal_page, null);
        setContentView(rootView);

        titleBarView = (View) findViewById(R.id.titleBar);
        titleText = (TextView) findViewById(R.id.titleTv);
        backButton = findViewById(R.id.backView);
        moreButton = findViewById(R.id.moreView);
        refreshProgress = (ProgressBar) findViewById(R.id.refreshIcon);
        // Stays hidden: setRefreshing hides it again in both of its branches.
        moreButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this);

        navLayout = (StickyNavLayout) findViewById(R.id.id_stickynavlayout_rootview);
        navLayout.setTitleView(titleBarView, titleText);
        navLayout.setOnRefreshListener(this);

        headView = (UserHeadView) findViewById(R.id.id_stickynavlayout_topview);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra sets user to null; bindUser, openHeadPreview and onRefresh then do
            // nothing.
            user = (CommunityUser) intent.getSerializableExtra("userData");
            bindUser();
        }
        personalFragment = PersonalFragment.newInstance(user);
        personalFragment.setRefreshListener(this);
        // Replaces any fragment already in the inner container with the new PersonalFragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.id_stickynavlayout_innerscrollview, personalFragment).commit();
        cancelToast();
        // Starts the first profile fetch and the first fragment load.
        onRefresh();
    }

    private void cancelToast() {
        headView.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHeadPreview();
            }
        });
    }

    /**
     * Builds a one-item list holding the avatar URL at position 0, plus a thumbnail map from that
     * URL to itself. It starts the preview activity with a zoom-in animation; a failure while
     * setting the animation is only printed.
     */
    private void openHeadPreview() {
        if (user == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, PreviewActivity.class);
        Bundle bundle = new Bundle();
        CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
        cameraSdkParameterInfo.setPosition(0);
        ArrayList<String> list = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();
        list.add(user.getImg());
        map.put(user.getImg(), user.getImg());

        cameraSdkParameterInfo.setImage_list(list);
        bundle.putSerializable("extra_camerasdk_parameter",
                cameraSdkParameterInfo);
        intent.putExtras(bundle);
        intent.putExtra("HintTopType", 0);
        intent.putExtra("ShowIcon", true);
        intent.putExtra("intent_thumbnail_map", (HashMap) map);

        context.startActivity(intent);
        try {
            overridePendingTransition(R.anim.zoom_enter, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the sticky layout at the fragment's scrollable view on every resume, then tells the
     * fragment that its host has resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        navLayout.setInnerScrollView(personalFragment.pullRefreshView);
        FragmentUtil.onHostResume(personalFragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backView:
                onBackPressed();
                break;
            case R.id.moreView:
                // Opens the menu only when the network is available; otherwise it shows the
                // network error instead.
                if (!StringUtils.isNetworkAvailable()) {
                    StringUtils.showNetworkError(context);
                    break;
                }
                showMoreMenu(context, rootView, user.getListen());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped in onDestroy, so the context field must not be used after the activity is
        // destroyed.
        context = null;
        if (headView != null) {
            headView.unregisterService();
        }
    }

    /**
     * Only for a non-null user: shows the spinner, requests that user's info by uid and reloads
     * the fragment. A successful response replaces the user and rebinds the header, while a
     * failure keeps the old data. Exceptions thrown while starting the request or the reload are
     * swallowed.
     */
    @Override
    public void onRefresh() {
        if (user != null) {
            try {
                setRefreshing(true);
                addDisposable(ApiClient.getCommunityApi().getUserInfo(AppSession.getInstance().getToken(), user.getUid())
                        .compose(RxSchedulers.applySchedulers())
                        .compose(RxSchedulers.handleResponse())
                        .subscribeWith(new ApiSubscriber<RespCommunityUser>(this) {
                            @Override
                            public void onNext(RespCommunityUser respCommunityUser) {
                                user = respCommunityUser.getData();
                                bindUser();
                            }

                            @Override
                            public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {

                            }
                        }));
                personalFragment.reload();
            } catch (Exception e) {
                // ignore this case
            }
        }
    }

    @Override
    public void onRefreshCompleted() {
        setRefreshing(false);
    }

    /**
     * Toggles the spinner; the more button is hidden in both states.
     */
    public void setRefreshing(boolean loading) {
        if (loading) {
            refreshProgress.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
        } else {
            refreshProgress.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        }
    }

    private void bindUser() {
        if (user != null) {
            titleText.setText(user.getName());
            headView.setData(user);
        }
    }

    private static final int ACTION_PREVIEW = 0;
    private static final int ACTION_MORE = 1;

    private void showMoreMenu(final Context context, View v, int tag) {
    }

    private void onMenuAction(int index) {
    }
}
