/*
 * Shows the signed-in user's own community page: a sticky header with avatar and background, a
 * title bar with a refresh spinner, a three-title tab indicator, and a pager holding the user's
 * personal feed fragment. Refreshing fetches the profile from the community API, replaces the
 * app-wide community user while keeping its local ticket and account, saves it, and rebinds the
 * header and tab titles. Tapping the avatar or the header opens a camera-or-album popup, and the
 * chosen image comes back through onActivityResult. A background image is compressed and uploaded
 * directly, while an avatar is first cropped into a fixed cache file and then uploaded. The
 * returned image path is sent as a profile update, after which the header and the local store are
 * changed; photoFile, pendingImageInfo, pictures and uploadType carry state between these
 * asynchronous steps.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.CommunityFragmentPagerAdapter;
import com.quavivio.app.all.bean.TextSet;
import com.quavivio.app.all.community.PersonalFragment;
import com.quavivio.app.all.community.UserListFragment;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.all.widget.UserHeadView;
import com.quavivio.app.framework.util.PopupListUtil;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.newbusiness.model.response.RespBase;
import com.quavivio.app.newbusiness.model.response.RespCommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.RespCommunityUser;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.CacheDirUtil;
import com.quavivio.app.util.DisplayUtil;
import com.quavivio.app.util.FragmentUtil;
import com.quavivio.app.util.ImageCropUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.google.gson.Gson;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.camerasdk.utils.FileUtils;
import com.zhy.view.SimpleViewPagerIndicator;
import com.zhy.view.StickyNavLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Acts as the title bar's click listener and as the sticky layout's refresh listener, and is also
 * handed to the personal fragment as that fragment's refresh listener.
 */
public class CommunityMyPageActivity extends BaseActivityY
        implements View.OnClickListener, StickyNavLayout.OnRefreshListener {

    private View rootView;
    private StickyNavLayout navLayout;
    private View titleBarView;
    private View backButton;
    private TextView titleText;
    private ProgressBar refreshProgress;
    private UserHeadView headView;
    private SimpleViewPagerIndicator indicator;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private PersonalFragment personalFragment;
    /**
     * The request codes must stay distinct, because onActivityResult routes each camera, album and
     * crop result by code alone; head codes lead to a crop step, background codes lead to a direct
     * upload.
     */
    public final int requestBgCamera = 1000;
    public final int requestHeadCamera = 1001;
    public final int requestBgAlbum = 1002;
    public final int requestHeadAlbum = 1003;
    public final int requestCrop = 1005;
    /**
     * Temporary file that openCamera hands to the camera app as its output target; it is read on
     * success and deleted when the capture is cancelled.
     */
    File photoFile;
    /**
     * Filled only on the compressed (background) path; its width and height size the uploaded
     * picture and are written into the background string sent to the server.
     */
    CommunityImageInfo pendingImageInfo;
    /**
     * One-element list built from the upload response and read by submitPictureInfo once the
     * profile update succeeds.
     */
    ArrayList<Picture> pictures;
    /**
     * Starts true so that the first onResume after onCreate does not repeat the profile fetch that
     * onCreate's onRefresh already started.
     */
    private boolean skipNextResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipNextResume = true;
        rootView = getLayoutInflater().inflate(R.layout.community_my_page, null);
        setContentView(rootView);

        titleBarView = (View) findViewById(R.id.titleBar);
        titleText = (TextView) findViewById(R.id.titleTv);
        backButton = findViewById(R.id.backView);
        refreshProgress = (ProgressBar) findViewById(R.id.refreshIcon);
        backButton.setOnClickListener(this);

        navLayout = (StickyNavLayout) findViewById(R.id.id_stickynavlayout_rootview);
        navLayout.setTitleView(titleBarView, titleText);
        navLayout.setOnRefreshListener(this);

        headView = (UserHeadView) findViewById(R.id.id_stickynavlayout_topview);
        // Needs headView, so it must run after the header view is looked up.
        cancelToast();
        // Must run before indicator.setViewPager, because viewPager is looked up and given its
        // adapter inside this call.
        setupViewPager();
        indicator = (SimpleViewPagerIndicator) findViewById(R.id.id_stickynavlayout_indicator);
        indicator.setViewPager(viewPager);
        // Converts the title and indicator sizes to pixels with the screen densities; for example,
        // a density of 2 gives 28 for the title and a scaled density of 2 gives 30 for the
        // indicator.
        float titleSize = 14 * DisplayUtil.getDensity();
        float iSize = 15 * DisplayUtil.getScaledDensity();
        int top = (int) StringUtils.getColor(R.color.color_text_h);
        int bottom = (int) StringUtils.getColor(R.color.color_text_l);
        indicator.setParams(titleSize, top, bottom, iSize);
        // Must follow the indicator setup, because the tab titles are pushed into the indicator
        // here.
        bindUserInfo();
        // Shows the spinner, starts the profile fetch and reloads the current fragment.
        onRefresh();
    }

    /**
     * Returns the app-wide community user's ticket, or null when it is empty. In the null case it
     * can toast a not-logged-in message and can open a login screen: the first intent passed in if
     * there is one, otherwise LoginActivity. Any failure while starting the caller's intent is
     * swallowed, so the method still returns null.
     */
    public String requireTicket(boolean showToast, boolean needJumpToLoginPage, Intent... i) {
        String ticket = null;
        if (!StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket())) {
            ticket = AllOnlineApp.getCommunityUser().getTicket();
        } else {
            if (showToast) {
                Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            }
            if (needJumpToLoginPage) {
                // Guards against a null varargs array, which a caller can pass explicitly, as well
                // as an empty one or a null first element.
                if (i == null || i.length == 0 || i[0] == null) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    try {
                        startActivity(i[0]);
                    } catch (Exception e) {
                        //ignore this case
                    }
                }
            }
        }
        return ticket;
    }

    /**
     * Installs the header's click handlers: back, the avatar popup, which uses the head request
     * codes, and the background popup on the whole header, which uses the background request
     * codes. It also hides the header's more control.
     */
    private void cancelToast() {
        headView.setBackAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        headView.setIconAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSet from_camera = new TextSet(R.string.change_from_camera, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera(requestHeadCamera);
                    }
                });
                TextSet from_album = new TextSet(R.string.change_from_album, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the image picker in album-only mode; the selection returns under
                        // requestHeadAlbum.
                        openCameraSdk(false, requestHeadAlbum);
                    }
                });
                PopupListUtil.show(CommunityMyPageActivity.this, rootView
                        , R.string.change_headicon_hint, new ArrayList<TextSet>(java.util.Arrays.asList(from_camera, from_album)), true);
            }
        });
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSet from_camera = new TextSet(R.string.change_from_camera, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera(requestBgCamera);
                    }
                });
                TextSet from_album = new TextSet(R.string.change_from_album, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCameraSdk(false, requestBgAlbum);
                    }
                });
                PopupListUtil.show(CommunityMyPageActivity.this, rootView
                        , R.string.change_bg_hint, new ArrayList<TextSet>(java.util.Arrays.asList(from_camera, from_album)), true);
            }
        });
        headView.setMoreVisibility(View.GONE);
        headView.setRightFlag(2);
    }

    /**
     * Copies the name and header data from the app-wide community user, then rebuilds the tab
     * titles from its counts.
     */
    private void bindUserInfo() {
        if (AllOnlineApp.getCommunityUser() != null) {
            titleText.setText(AllOnlineApp.getCommunityUser().getName());
            headView.setData(AllOnlineApp.getCommunityUser());
        }
        updateIndicatorTitles();
    }

    /**
     * Builds the pager only once. It holds a single PersonalFragment for the app-wide user, with
     * this activity as that fragment's refresh listener, and a page listener that keeps the
     * indicator in step.
     */
    private void setupViewPager() {
        if (viewPager == null || fragments == null) {
            viewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
            fragments = new ArrayList<>();
            personalFragment = PersonalFragment.newInstance(AllOnlineApp.getCommunityUser());
            personalFragment.setRefreshListener(this);
            fragments.add(personalFragment);
            viewPager.setAdapter(new CommunityFragmentPagerAdapter(getSupportFragmentManager(), fragments));
            viewPager.setCurrentItem(0);
            viewPager.setOffscreenPageLimit(2);
            viewPager.setOnPageChangeListener(new MyPageChangeListener());
        }
    }

    /**
     * Forwards the pager's scroll offset and page selection to the indicator so that its highlight
     * follows the swipe.
     */
    public class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            indicator.scroll(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            indicator.changeTitleSelectedState(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Every resume after the first notifies the fragment and fetches the profile again, so changes
     * made on other screens show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
        FragmentUtil.onHostResume(personalFragment);
        fetchUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headView != null) {
            headView.unregisterService();
        }
    }

    /**
     * Shows the spinner, fetches the profile, and reloads whichever fragment the pager is
     * currently showing. Hiding the spinner is left to onRefreshCompleted.
     */
    @Override
    public void onRefresh() {
        setRefreshing(true);
        fetchUserInfo();
        Fragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment instanceof PersonalFragment) {
            ((PersonalFragment) fragment).reload();
        } else {
            ((UserListFragment) fragment).reloadData();
        }
    }

    @Override
    public void onRefreshCompleted() {
        setRefreshing(false);
    }

    public void setRefreshing(boolean loading) {
        if (loading) {
            refreshProgress.setVisibility(View.VISIBLE);
        } else {
            refreshProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the user's info with the session token and a fixed "0" argument. On success the
     * server copy becomes the app-wide user and is persisted. On failure nothing changes, so the
     * previous data stays on screen.
     */
    private void fetchUserInfo() {
        addDisposable(ApiClient.getCommunityApi().getUserInfo(AppSession.getInstance().getToken(), "0")
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespCommunityUser>(this) {
                    @Override
                    public void onNext(RespCommunityUser respCommunityUser) {
                        CommunityUser communityUser = respCommunityUser.getData();
                        // Holds the lock of the current app-wide user object while its ticket is
                        // read and the user is replaced; submitPictureInfo locks the same kind of
                        // object before it edits it.
                        synchronized (AllOnlineApp.getCommunityUser()) {
                            String ticket = null;
                            // The response does not carry the ticket, so the local one is carried
                            // over; without this, the user would appear logged out after a
                            // refresh.
                            if (AllOnlineApp.getCommunityUser() != null) {
                                ticket = AllOnlineApp.getCommunityUser().getTicket();
                            }
                            communityUser.setAccount(AllOnlineApp.sAccount);
                            communityUser.setTicket(ticket);
                            AllOnlineApp.setCommunityUser(communityUser);
                            UserInfoStore.getInstance(AllOnlineApp.mApp).saveUser(communityUser);
                        }
                        // Runs outside the lock and on the response callback, and updates the
                        // title, header and tab titles from the new user.
                        bindUserInfo();
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {

                    }
                }));
    }

    /**
     * Formats the three tab titles from the topic, follow and fans counts, in that order, and
     * hands the array to the indicator.
     */
    private void updateIndicatorTitles() {
        indicatorTitles[0] = getString(R.string.personal_info_topic_indicator, AllOnlineApp.getCommunityUser().getTopic_count());
        indicatorTitles[1] = getString(R.string.personal_info_follow_indicator, AllOnlineApp.getCommunityUser().getFollow_count());
        indicatorTitles[2] = getString(R.string.personal_info_fans_indicator, AllOnlineApp.getCommunityUser().getFans_count());
        indicator.setTitles(indicatorTitles);
    }

    /**
     * Has one slot per tab title. It is created with the activity instance, before onCreate first
     * uses it.
     */
    private String[] indicatorTitles = new String[3];

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backView:
                onBackPressed();
                break;
        }
    }

    /**
     * Set by uploadImage just before the request and read by submitPictureInfo's success callback
     * to decide whether the background or the avatar is updated.
     */
    private int uploadType = 1;// 1 背景，2 头像

    /**
     * Routes each result by request code. Camera and crop results check resultCode. Album results
     * instead depend on the returned extras being present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On success the captured file is compressed and uploaded as a background; on cancel
            // the empty temporary file is deleted.
            case requestBgCamera:
                // 获取来自相机的图片
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        uploadImage(photoFile.getPath(), true, 1);
                    }
                } else {
                    if (photoFile != null && photoFile.exists()) {
                        photoFile.delete();
                    }
                }
                break;
            case requestHeadCamera:
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        Uri uri = Uri.fromFile(photoFile);
                        // Crops the captured photo into the fixed headicon.jpg in the external
                        // cache directory; the crop result comes back under requestCrop.
                        ImageCropUtil.startCrop(CommunityMyPageActivity.this, uri, requestCrop, Uri.fromFile(new File(
                                AllOnlineApp.mApp.getExternalCacheDir().getPath() + File.separator
                                        + "headicon.jpg")));
                    }
                } else {
                    if (photoFile != null && photoFile.exists()) {
                        photoFile.delete();
                    }
                }
                break;
            case requestBgAlbum:
                if (data != null && data.getExtras() != null) {
                    try {
                        Bundle bundle = data.getExtras();
                        CameraSdkParameterInfo cameraSdkParameterInfo = (CameraSdkParameterInfo)
                                bundle.getSerializable("extra_camerasdk_parameter");
                        // Only the first selected path is used, which matches the picker's
                        // single-image limit. A missing extra or an empty list throws, which leads
                        // to the reset and failure toast below.
                        ArrayList<String> paths = cameraSdkParameterInfo.getImage_list();
                        uploadImage(paths.get(0), true, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        pendingImageInfo = null;
                        pictures = null;
                        Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case requestHeadAlbum:
                if (data != null && data.getExtras() != null) {
                    try {
                        Bundle bundle = data.getExtras();
                        CameraSdkParameterInfo cameraSdkParameterInfo = (CameraSdkParameterInfo)
                                bundle.getSerializable("extra_camerasdk_parameter");
                        ArrayList<String> paths = cameraSdkParameterInfo.getImage_list();
                        // Same crop target as the camera path, so both avatar sources end up in
                        // the same requestCrop upload.
                        ImageCropUtil.startCrop(this, Uri.fromFile(new File(paths.get(0))), requestCrop,
                                Uri.fromFile(new File(
                                        AllOnlineApp.mApp.getExternalCacheDir().getPath() + File.separator
                                                + "headicon.jpg")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        pendingImageInfo = null;
                        pictures = null;
                        Toast.makeText(this, R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case requestCrop:
                if (resultCode == RESULT_OK) {
                    // Uploads the cropped file uncompressed as an avatar (type 2); a cancelled
                    // crop uploads nothing.
                    uploadImage(AllOnlineApp.mApp.getExternalCacheDir().getPath() + File.separator
                            + "headicon.jpg", false, 2);
                }
        }
    }

    /**
     * With needCompress, compressImage writes into pendingImageInfo; a negative result aborts with
     * a toast, and otherwise the path is switched to the compressed file. The file is then sent as
     * the multipart form part "content", with a MIME type taken from the path. The response's
     * image path is then passed to submitPictureInfo.
     */
    private void uploadImage(String path, boolean needCompress, final int type) {
        if (needCompress) {
            pendingImageInfo = new CommunityImageInfo();
            pendingImageInfo.setSource_image(path);
            int compressState = CacheDirUtil.compressImage(this, pendingImageInfo);
            if (compressState < 0) {
                // 图片压缩出错
                Toast.makeText(this, R.string.toast_compress_image_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            path = pendingImageInfo.getSource_image();
        }
        // Set before the request starts, so the later callbacks know which profile field to
        // update.
        uploadType = type;
        File file = new File(path);
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", file.getName(),
                        RequestBody.create(MediaType.parse(StringUtils.getMimeType(path)), file)).build();
        addDisposable(ApiClient.getUploadApi().uploadImage(AppSession.getInstance().getToken(), requestBody)
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespCommunityImageInfo>(this) {
                    @Override
                    public void onNext(RespCommunityImageInfo imageInfo) {
                        CommunityImageInfo image_info = imageInfo.getData();
                        if (image_info != null) {
                            pictures = new ArrayList<>();
                            Picture pic = new Picture();
                            // Picture size comes only from pendingImageInfo; on the avatar path it
                            // keeps whatever that field already holds.
                            if (pendingImageInfo != null) {
                                // A missing size falls back to the full screen width and a quarter
                                // of the screen height; for example, a 1080×1920 screen gives
                                // 1080×480.
                                if (pendingImageInfo.getWidth() <= 0 || pendingImageInfo.getHeight() <= 0) {
                                    pendingImageInfo.setWidth(AllOnlineApp.screenWidth);
                                    pendingImageInfo.setHeight(AllOnlineApp.screenHeight / 4);
                                }
                                pic.setWidth(pendingImageInfo.getWidth());
                                pic.setHeight(pendingImageInfo.getHeight());
                            }
                            // The displayed URL is the response domain joined directly to the
                            // image path, with no separator added.
                            pic.setPicture(image_info.getDomain() + image_info.getImg_path());
                            pictures.add(pic);
                            HashMap<String, Object> para = new HashMap<>();
                            if (type == 1) {
                                // The background is sent as "path,width,height"; for example,
                                // "img/b.jpg,1080,480" with the fallback size above.
                                String background = image_info.getImg_path() + "," + pendingImageInfo.getWidth() + "," + pendingImageInfo.getHeight();
                                para.put("background", background);
                            } else {
                                para.put("img", image_info.getImg_path());
                            }
                            submitPictureInfo(para);
                        } else {
                            // An empty response clears the pending state, and no profile update is
                            // sent.
                            pendingImageInfo = null;
                            pictures = null;
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                        showMessage(responeThrowable.getErrCodeMessage());
                    }
                }));
    }

    /**
     * Starts the picker activity by class name in single mode, with at most one image and with
     * cropping and filters off; isOpenCamera controls whether a camera entry is offered. The
     * parameter object travels under the same extra key that onActivityResult reads back.
     */
    public void openCameraSdk(boolean isOpenCamera, int requestCode) {
        CameraSdkParameterInfo cameraSdkParameterInfo = new CameraSdkParameterInfo();
        cameraSdkParameterInfo.setSingle_mode(true);
        cameraSdkParameterInfo.setShow_camera(isOpenCamera);
        cameraSdkParameterInfo.setMax_image(1);
        cameraSdkParameterInfo.setCroper_image(false);
        cameraSdkParameterInfo.setFilter_image(false);

        Intent intent = new Intent();
        intent.setClassName(CommunityMyPageActivity.this, "com.muzhi.camerasdk.PhotoPickActivity");
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_camerasdk_parameter",
                cameraSdkParameterInfo);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Starts only if some app handles image capture, and otherwise toasts. The photo is written to
     * a new temporary file passed as EXTRA_OUTPUT, so the result is read from photoFile rather
     * than from the returned intent.
     */
    private void openCamera(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            photoFile = FileUtils.createTmpFile(CommunityMyPageActivity.this);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, requestCode);
        } else {
            Toast.makeText(CommunityMyPageActivity.this,
                    R.string.camerasdk_msg_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the changed field to the profile API. On success it updates the app-wide user and the
     * local store under that user's lock: for a background it saves the list as Gson JSON keyed by
     * the account and redraws the header background; for an avatar it stores the picture URL and
     * rebinds the header.
     */
    private void submitPictureInfo(HashMap<String, Object> para) {
        addDisposable(ApiClient.getCommunityApi().updateUserInfo(AppSession.getInstance().getToken(), para)
                .compose(RxSchedulers.applySchedulers())
                .compose(RxSchedulers.handleResponse())
                .subscribeWith(new ApiSubscriber<RespBase>(this) {
                    @Override
                    public void onNext(RespBase respBase) {
                        if (pictures.size() > 0) {
                            synchronized (AllOnlineApp.getCommunityUser()) {
                                if (uploadType == 1) {
                                    AllOnlineApp.getCommunityUser().setBackground(pictures);
                                    AllOnlineApp.getInstantce();
                                    UserInfoStore.getInstance(AllOnlineApp.mApp).saveBackground(AllOnlineApp.sAccount,
                                            new Gson().toJson(pictures).toString());
                                    headView.setBackground(new UserHeadView.BackgroundCallback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            // Posts the failure toast to the UI thread, so it is
                                            // shown correctly whichever thread the header's
                                            // callback runs on.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(CommunityMyPageActivity.this,
                                                            R.string.toast_mdf_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    AllOnlineApp.getCommunityUser().setImg(pictures.get(0).getPicture());
                                    AllOnlineApp.getInstantce();
                                    UserInfoStore.getInstance(AllOnlineApp.mApp).updateAvatar(AllOnlineApp.sAccount, pictures.get(0).getPicture());
                                    headView.setData(AllOnlineApp.getCommunityUser());
                                }
                            }
                        } else {
                            pendingImageInfo = null;
                            pictures = null;
                        }
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable responeThrowable) {
                        showMessage(responeThrowable.getErrCodeMessage());
                    }
                }));
    }

    /**
     * Fetches the input method manager on first use. A missing focused view makes
     * getCurrentFocus() return null, and the resulting exception is swallowed, so nothing is
     * hidden.
     */
    private void hideKeyboard() {
        try {
            if (inputMethodManager == null)
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    public InputMethodManager inputMethodManager;

    /**
     * On a touch-down outside the focused view, hides the soft keyboard first. It then dispatches
     * to the window as usual and falls back to onTouchEvent when no view consumes the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && ListViewStyles.isTouchOutside(getCurrentFocus(), event)) {
            hideKeyboard();
        }
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }
}
