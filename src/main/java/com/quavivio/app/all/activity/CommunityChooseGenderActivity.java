/*
 * Shows the gender list and sends the chosen sex to the server through
 * serviceHelper.updateAccountInfo, with a progress dialog open while the request runs.
 * onGenderSelected records the choice and sends the request, and callback accepts only the reply
 * whose id matches requestId. On success the sex is saved in UserInfoStore and on the community
 * user, and the picked label is returned to the caller before the screen finishes.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.GenderAdapter;
import com.quavivio.app.all.dialog.OngoingDialog;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.framework.app.Result;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Choose the gender
 */
public class CommunityChooseGenderActivity extends BaseCommunityActivity implements
        GenderAdapter.OnGenderSelectedListener, OngoingDialog.OngoingDialogListener {
    private GenderAdapter genderAdapter;
    private ListView genderList;
    private String[] genderNames;

    private int selectedSex;

    private int requestId;
    private String pendingValue;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // onAfterResume must run first: it loads genderNames and the user's current sex, which
        // onAfterCreate hands to the adapter.
        onAfterResume();
        onAfterCreate();
    }

    @Override
    protected void initViews() {
        super.initViews();
        accountMeta = getIntent().getStringExtra("extra_community_account_setting_meta");
        genderList = (ListView) findViewById(android.R.id.list);
    }

    @Override
    protected int cancelToast() {
        return R.layout.activity_choose_gender_layout;
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        backButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.choose_gender_title);
        optionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAfterResume() {
        super.onAfterResume();
        genderNames = getResources().getStringArray(R.array.gender_list);
        selectedSex = AllOnlineApp.getCommunityUser().getSex();
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        // The adapter receives the names and current sex, reports a pick through onGenderSelected,
        // and relies on genderList having been assigned in initViews.
        genderAdapter = new GenderAdapter(this, genderNames, selectedSex);
        genderAdapter.setOnGenderSelectedListener(this);
        genderList.setAdapter(genderAdapter);
    }

    private String accountMeta;

    @Override
    public void callback(int requestId, Result result) {
        super.callback(requestId, result);
        if (isFinishing()) {
            return;
        }
        // The network toast is always shown, but the dialog is closed and requestId cleared only
        // when the failed request is this screen's.
        if (result.statusCode == -10) {
            Toast.makeText(appContext, R.string.network_error, Toast.LENGTH_LONG).show();
            if (this.requestId == requestId) {
                OngoingDialog.hideFrom(getSupportFragmentManager());
                this.requestId = -1;
            }
        } else {
            if (result.apiCode == 2537) {
                if (this.requestId == requestId) {
                    OngoingDialog.hideFrom(getSupportFragmentManager());
                    if (result.success) {
                        // The local store and in-memory user change only after the server accepted
                        // the new sex; pendingValue, the label picked, becomes the result extra.
                        UserInfoStore.getInstance(appContext).updateSex(AllOnlineApp.sAccount, selectedSex);
                        AllOnlineApp.getCommunityUser().setSex(selectedSex);
                        setResult(RESULT_OK, new Intent().putExtra(
                                "extra_community_account_setting_meta", pendingValue));
                        finish();
                    } else {
                        // On failure the screen stays open so another gender can be picked.
                        Toast.makeText(currentActivity, R.string.toast_modify_gender_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onGenderSelected(int sex, String sexStr) {
        selectedSex = sex;
        pendingValue = sexStr;
        // The progress dialog is shown before sending. Closing it calls onOngoingDismiss, which sets
        // requestId to -1, so a later reply is ignored.
        OngoingDialog.displayWithListener(getSupportFragmentManager(), this);
        HashMap<String, Object> params = new HashMap<String, Object>();
        try {
            // If getTicket returns null or encoding throws, the exception is swallowed and the
            // request is sent without a ticket entry.
            params.put("ticket",
                    URLEncoder.encode(AllOnlineApp.getCommunityUser().getTicket(), "UTF-8"));
        } catch (Exception e) {
        }
        params.put("sex", sex);
        requestId = serviceHelper.updateAccountInfo(hashCode(), params);
    }

    @Override
    public void onOngoingDismiss(boolean isOnCancel, DialogFragment dialog) {
        requestId = -1;
    }
}
