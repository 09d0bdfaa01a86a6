/*
 * Edits the community signature: the field starts with the text from the intent extra, is cut to
 * 30 characters as the user types, and a counter shows how many remain. A change is sent through
 * serviceHelper.updateAccountInfo when the header option is tapped, and callback accepts only the
 * reply matching requestId. On success the text is saved locally and on the community user, and
 * the caller receives it, or a not-set label when it is empty.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.OngoingDialog;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.KeyboardUtil;
import com.quavivio.app.framework.util.StringUtils;

import java.net.URLEncoder;
import java.util.HashMap;

public class CommunityChooseSignatureActivity extends BaseCommunityActivity implements TextWatcher,
        OngoingDialog.OngoingDialogListener {

    /**
     * Limit counted in Java chars, unlike the byte-based nickname limit.
     */
    private static final int MAX_LENGTH = 30;
    private EditText input;
    private TextView countView;
    private String originalSignature;
    private int normalColor;
    private int changedColor;
    /**
     * False only when the trimmed text equals a non-empty original signature; the header option
     * sends nothing while it is false.
     */
    private boolean changed;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        onAfterCreate();
    }

    @Override
    protected int cancelToast() {
        return R.layout.activity_choose_signature_layout;
    }

    @Override
    protected void initViews() {
        changed = false;
        normalColor = getResources().getColor(R.color.accomplish_setting_text_color_normal);
        changedColor = getResources().getColor(R.color.accomplish_setting_text_color_changed);
        super.initViews();
        originalSignature = getIntent().getStringExtra(
                "extra_community_account_setting_meta");
        // A missing extra becomes an empty string so the length calls in onAfterCreate work.
        if (StringUtils.isEmpty(originalSignature)) {
            originalSignature = "";
        }
        input = (EditText) findViewById(R.id.input);
        countView = (TextView) findViewById(R.id.count_tip);
    }

    @Override
    protected void onViewsBound() {
        super.onViewsBound();
        backButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.choose_signature_title);
        optionView.setVisibility(View.VISIBLE);
        optionView.setTextColor(normalColor);
        optionView.setText(R.string.accomplish_setting_text);
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        input.setText(originalSignature);
        input.setSelection(originalSignature.length());
        // The counter is set directly because the watcher is attached only afterwards, which also
        // keeps the initial fill from marking the screen changed.
        countView.setText(remainingText(originalSignature.length()));
        input.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            String signature = input.getText().toString();
            // Text over 30 characters, such as a 35-character paste, is cut to its first 30;
            // setText re-enters the watcher, and the equality check stops that second pass.
            if (signature.length() > MAX_LENGTH) {
                signature = signature.substring(0, MAX_LENGTH);
            }
            if (!input.getText().toString().equals(signature)) {
                input.setText(signature);
                input.setSelection(signature.length());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // With an original of "hi", editing to "hi " leaves changed false because the comparison
        // trims; with an empty original every edit counts as changed, including clearing the
        // field.
        if (!StringUtils.isEmpty(originalSignature) 
                && !StringUtils.isEmpty(s.toString().trim())
                && originalSignature.equals(s.toString().trim())) {
            changed = false;
        } else {
            changed = true;
        }
        // The counter shows MAX_LENGTH minus the current length, so 12 characters show 18; the
        // option text turns changedColor on any edit, whatever changed ends up as.
        countView.setText(remainingText(s.toString().length()));
        optionView.setTextColor(changedColor);
    }

    @Override
    protected void onHeaderOptionClick() {
        super.onHeaderOptionClick();
        if (changed) {
            KeyboardUtil.hideSoftInput(currentActivity, input);
            HashMap<String, Object> params = new HashMap<String, Object>();
            try {
                // Spaces become %20 instead of URLEncoder's +; if encoding fails or getTicket
                // returns null, the exception is swallowed and the map may be incomplete.
                params.put("label", URLEncoder.encode(input.getText().toString(), "utf-8").replace(
                        "+", "%20"));
                params.put("ticket",
                        URLEncoder.encode(AllOnlineApp.getCommunityUser().getTicket(), "utf-8"));
            } catch (Exception e) {
            }
            requestId = serviceHelper.updateAccountInfo(hashCode(), params);
            OngoingDialog.displayWithListener(getSupportFragmentManager(), this);
        }
    }

    @Override
    public void callback(int requestId, Result result) {
        super.callback(requestId, result);
        if (isFinishing()) {
            return;
        }
        // On a network error the dialog is closed only for this screen's request, and requestId
        // keeps its value.
        if (result.statusCode == -10) {
            if (this.requestId == requestId) {
                OngoingDialog.hideFrom(getSupportFragmentManager());
            }
            Toast.makeText(appContext, R.string.network_error, Toast.LENGTH_LONG).show();
        } else {
            if (result.apiCode == 2537) {
                if (this.requestId == requestId) {
                    OngoingDialog.hideFrom(getSupportFragmentManager());
                    if (result.success) {
                        String signature = input.getText().toString();
                        UserInfoStore.getInstance(appContext).updateLabel(AllOnlineApp.sAccount, signature);
                        AllOnlineApp.getCommunityUser().setLabel(signature);
                        // The not-set text replaces an empty signature only in the result extra;
                        // the store and the user keep the empty string.
                        if (StringUtils.isEmpty(signature)) {
                            signature = getResources().getString(
                                    R.string.account_setting_item_signature_notset);
                        }
                        setResult(RESULT_OK, new Intent().putExtra(
                                "extra_community_account_setting_meta", signature));
                        finish();
                    } else {
                        Toast.makeText(currentActivity, R.string.toast_modify_signature_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onOngoingDismiss(boolean isOnCancel, DialogFragment dialog) {
        requestId = -1;
    }

    private String remainingText(int currentLength) {
        return String.valueOf((MAX_LENGTH - currentLength));
    }

    private int requestId;
}
