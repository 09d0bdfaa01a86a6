/*
 * Base FragmentActivity that exposes public header views for subclasses to fill in and reports
 * resume and pause to MobclickAgent analytics. It does not pass saved state to super, so the
 * system does not store view or fragment state for its subclasses. It also provides the same
 * private-file object serialization helpers as ExActivity and a ticket lookup with no side
 * effects.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.util.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ExFragmentActivity extends FragmentActivity {
    /**
     * None of these header views is assigned in this class, so they stay null until a subclass
     * sets them.
     */
    public ImageView leftImage;
    public ImageView rightImage;
    public TextView titleView;
    public TextView subtitleView;
    public ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * super is not called, so nothing is written into outState by the framework.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Returns the non-empty ticket of the community user, or null. Unlike ExActivity.getTicket, it
     * never shows a toast or starts an activity.
     */
    public String getTicket2(boolean isTip, boolean needJumpToLogin, Intent... jumpIntent) {
        String ticket = null;
        if (!StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket())) {
            ticket = AllOnlineApp.getCommunityUser().getTicket();
        }
        return ticket;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Replaces the file with obj serialized in MODE_PRIVATE. Errors are printed after the old file
     * has already been deleted.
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
     * Returns null if the file is missing or deserialization fails.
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

}
