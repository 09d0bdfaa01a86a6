/*
 * Base FragmentActivity for the app's screens. On resume and pause it reports to MobclickAgent
 * analytics. It reports the foreground state to AppLifecycleHelper only when
 * TabActionActivity.showAccountDialog() returns false. On stop it dismisses the account dialog and
 * reports the background state. It also records whether the activity was recreated from saved
 * state, stores and loads serialized objects in app-private files, and looks up the login ticket,
 * optionally warning the user or opening a login screen.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.util.AppLifecycleHelper;
import com.quavivio.app.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ExActivity extends FragmentActivity {
    /**
     * True only when onCreate received a non-null savedInstanceState, meaning the instance is
     * being recreated from saved state.
     */
    private boolean isRecycleBySystem;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The resumed callback is skipped whenever showAccountDialog() returns true. onStop still
        // reports the stop every time.
        if (!TabActionActivity.showAccountDialog())
            AppLifecycleHelper.onActivityResumed(this); // 前台
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRecycleBySystem = false;
        if (savedInstanceState != null) {
            isRecycleBySystem = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        TabActionActivity.dismissAccountDialog();
        AppLifecycleHelper.onActivityStopped(this); // 后台
    }

    protected boolean isRecycleBySystem() {
        return isRecycleBySystem;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Deletes any existing file and then writes obj with Java serialization in MODE_PRIVATE. obj
     * must be Serializable. On failure the exception is only printed, and the old file has already
     * been removed.
     */
    public void saveDataObject(String fileName, Object obj) {
        try {
            File data = this.getFileStreamPath(fileName);
            if (data.exists()) {
                data.delete();
            }
            FileOutputStream outStream = this.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outStream);
            objectOutputStream.writeObject(obj);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read or deserialized. Callers must
     * cast the result to the type that saveDataObject wrote.
     */
    public Object readDataObject(String fileName) {
        Object obj = null;
        try {
            File data = this.getFileStreamPath(fileName);
            if (data.exists()) {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(data));
                obj = inputStream.readObject();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns the community user's ticket when it is non-empty. Otherwise it returns null after
     * the optional side effects. For example, with isTip=true, needJumpToLogin=true and no intent,
     * it shows the no_login toast and opens LoginActivity. Only jumpIntent[0] is used, and a
     * failure starting it is swallowed.
     */
    public String getTicket(boolean isTip, boolean needJumpToLogin, Intent... jumpIntent) {
        String ticket = null;
        if (!StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket())) {
            ticket = AllOnlineApp.getCommunityUser().getTicket();
        } else {
            if (isTip) {
                Toast.makeText(ExActivity.this, R.string.no_login, Toast.LENGTH_SHORT).show();
            }
            if (needJumpToLogin) {
                if (jumpIntent != null && jumpIntent.length != 0
                        && jumpIntent[0] != null) {
                    try {
                        startActivity(jumpIntent[0]);
                    } catch (Exception e) {

                    }
                } else {
                    Intent intent = new Intent(ExActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

        }
        return ticket;
    }

    protected void getContentFromNet() {
    }

    protected final void showContentLoading() {
    }

    protected final void showContent() {
    }

    protected final void showContentError(int errorCode, String errorMessage) {
    }
}
