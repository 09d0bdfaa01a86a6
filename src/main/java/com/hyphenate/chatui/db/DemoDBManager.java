/*
 * Opens one SQLite file per Hyphenate account, lazily and named after the current user name, with
 * a single users table. saveUser inserts or replaces a row by uid. getUser reads a row back into a
 * CommunityUser through Gson. closeDB discards the helper, so the next access opens the file of
 * whoever is then the current user. Every method is synchronized on the shared instance.
 */
package com.hyphenate.chatui.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import com.hyphenate.chatui.DemoHelper;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.newbusiness.model.response.CommunityUser;

/**
 * The chat module's database of the logged-in Hyphenate account: the community users met in its
 * chats (uid, name, avatar). Each account has a file of its own; closeDB() lets the next login open
 * its own.
 */
public class DemoDBManager {
    private static final DemoDBManager instance = new DemoDBManager();
    private SQLiteOpenHelper helper;

    public static DemoDBManager getInstance() {
        return instance;
    }

    /**
     * The helper is made on first use; the file name comes from the user name at that moment.
     * Until closeDB() runs, later name changes do not switch files.
     */
    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            Context context = AllOnlineApp.mApp;
            helper = new SQLiteOpenHelper(context, DemoHelper.getInstance().getCurrentUserName() + "_demo.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE users (uid TEXT PRIMARY KEY, name TEXT, img TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public synchronized void saveUser(CommunityUser user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.getUid());
        values.put("name", user.getName());
        values.put("img", user.getImg());
        // uid is the primary key, so saving the same user again replaces the row instead of
        // failing.
        db().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user kept under this uid, or null. */
    public synchronized CommunityUser getUser(String uid) {
        // try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor c = db().query("users", new String[]{"name", "img"}, "uid = ?", new String[]{uid}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // The columns are turned into JSON named uid, name and img so that Gson can fill a
            // CommunityUser from them.
            JsonObject json = new JsonObject();
            json.addProperty("uid", uid);
            json.addProperty("name", c.getString(0));
            json.addProperty("img", c.getString(1));
            return new Gson().fromJson(json, CommunityUser.class);
        }
    }

    public synchronized void closeDB() {
        if (helper != null) {
            // Setting the helper to null is what makes db() open a fresh file for the next
            // account.
            helper.close();
            helper = null;
        }
    }
}
