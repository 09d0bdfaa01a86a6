/*
 * Edits the community nickname: the field starts with the name from the intent extra, a text
 * watcher filters the input and trims it to at most 32 bytes in GBK, and the header option sends
 * the new name once the text has been edited. The request goes through
 * serviceHelper.updateAccountInfo with name and ticket URL-encoded, and callback accepts only the
 * reply matching requestId. On success the name is saved locally and on the community user and
 * returned to the caller; known failure statuses get their own toasts.
 */
package com.quavivio.app.all.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.dialog.OngoingDialog;
import com.quavivio.app.all.service.UserInfoStore;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.KeyboardUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.util.TextFilter;

import java.net.URLEncoder;
import java.util.HashMap;

public class CommunityChooseNicknameActivity extends BaseCommunityActivity implements TextWatcher,
        OngoingDialog.OngoingDialogListener {
    /**
     * Limit counted in GBK bytes, not characters: ASCII letters take 1 byte and common Chinese
     * characters 2, so 32 Latin letters or 16 Chinese characters fit.
     */
    private static final int MAX_NAME_BYTES = 32;
    private EditText nameInput;
    private String originalName;
    /**
     * Set by any text change after the initial fill; the header option sends nothing until it is
     * true.
     */
    private boolean edited;
    private int normalColor;
    private int changedColor;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        onAfterCreate();
    }

    @Override
    protected int cancelToast() {
        return R.layout.activity_choose_nick_name_layout;
    }

    @Override
    protected void initViews() {
        edited = false;
        normalColor = getResources().getColor(R.color.accomplish_setting_text_color_normal);
        changedColor = getResources().getColor(R.color.accomplish_setting_text_color_changed);
        super.initViews();
        originalName = getIntent().getStringExtra("extra_community_account_setting_meta");
        // A missing or empty extra becomes an empty string so setText and setSelection in
        // onAfterCreate work on a non-null value.
        if (StringUtils.isEmpty(originalName)) {
            originalName = "";
        }
        nameInput = (EditText) findViewById(R.id.edit);
    }

    @Override
    protected void onViewsBound() {
        backButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.choose_nick_name_title);
        optionView.setVisibility(View.VISIBLE);
        optionView.setTextColor(normalColor);
        optionView.setText(R.string.accomplish_setting_text);
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        nameInput.setText(originalName);
        // The text is set before the watcher is attached, so the initial fill is neither trimmed
        // nor marks the screen as edited.
        nameInput.setSelection(originalName.length());
        nameInput.addTextChangedListener(this);
    }

    @Override
    public void callback(int requestId, Result result) {
        super.callback(requestId, result);
        if (isFinishing()) {
            return;
        }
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
                        // The saved name is read from the field at the time the reply arrives.
                        String name = nameInput.getText().toString();
                        UserInfoStore.getInstance(appContext).updateName(AllOnlineApp.sAccount, name);
                        AllOnlineApp.getCommunityUser().setName(name);
                        setResult(RESULT_OK, new Intent().putExtra(
                                "extra_community_account_setting_meta", name));
                        finish();
                    } else {
                        // Statuses 3011 and 3015 have their own toasts; any other failure shows
                        // the generic one, and the screen stays open in every case.
                        switch (result.statusCode) {
                        case 3011:
                            // 昵称被占用
                            Toast.makeText(this, R.string.toast_nick_name_already_registered,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3015:
                            Toast.makeText(this, R.string.toast_nick_name_format_illegal,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(this, R.string.toast_set_failed, Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        }
                    }
                }
            }
        }
    }

    private int requestId;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            String name = nameInput.getText().toString();
            // TextFilter runs first, then characters are dropped from the end one at a time until
            // the GBK form fits; 17 Chinese characters (34 bytes) lose one and leave 32.
            name = TextFilter.filter(name);
            while (name.getBytes("gbk").length > MAX_NAME_BYTES) {
                name = name.substring(0, name.length() - 1);
            }
            // setText re-enters this watcher; on that pass the text already equals the filtered
            // value, so the comparison ends the recursion, and the cursor is moved to the end.
            if (!nameInput.getText().toString().equals(name)) {
                nameInput.setText(name);
                nameInput.setSelection(name.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change counts, even one that restores the original name, and the option text
        // switches to changedColor.
        edited = true;
        optionView.setTextColor(changedColor);
    }

    @Override
    public void onOngoingDismiss(boolean isOnCancel, DialogFragment dialog) {
        requestId = -1;
    }

    @Override
    protected void onHeaderOptionClick() {
        super.onHeaderOptionClick();
        // Nothing is sent until the text has changed at least once.
        if (edited) {
            String name = nameInput.getText().toString();
            if (StringUtils.isEmpty(name)) {
                Toast.makeText(currentActivity, R.string.toast_nick_name_empty, Toast.LENGTH_SHORT)
                        .show();
            } else if (name.startsWith("goocar_")) {
                Toast.makeText(currentActivity, R.string.toast_nick_name_illegal, Toast.LENGTH_SHORT)
                        .show();
            } else {
                try {
                    // The byte limit is checked again at submit time; if the GBK encoding throws,
                    // the check is skipped and the request still goes out.
                    if (name.getBytes("gbk").length > MAX_NAME_BYTES) {
                        Toast.makeText(
                                currentActivity,
                                getString(R.string.toast_nick_name_length_exceed, MAX_NAME_BYTES),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                KeyboardUtil.hideSoftInput(currentActivity, nameInput);
                HashMap<String, Object> params = new HashMap<String, Object>();
                try {
                    // URLEncoder writes spaces as +, which is replaced with %20, so "a b" is sent
                    // as a%20b; if encoding fails or getTicket returns null, the exception is
                    // swallowed and the map may lack the name or the ticket.
                    params.put("name", URLEncoder.encode(name, "utf-8").replace("+", "%20"));
                    params.put("ticket",
                            URLEncoder.encode(AllOnlineApp.getCommunityUser().getTicket(), "utf-8"));
                } catch (Exception e) {
                }
                requestId = serviceHelper.updateAccountInfo(hashCode(), params);
                // Shown after the request is sent; the dialog reports its closing to
                // onOngoingDismiss, which clears requestId.
                OngoingDialog.displayWithListener(getSupportFragmentManager(), this);
            }
        }
    }
}
