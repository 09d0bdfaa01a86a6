/*
 * Sets up process-wide state in onCreate: preferences, the saved-accounts database, the API
 * client, screen size, locale, the device id, the push channel and optional host overrides. Most
 * session data lives in public static fields that screens read and write directly, so each field
 * holds one value per process and resets when the process restarts. getServerTime combines sTime
 * with appStartTime to correct the phone's clock, and loginGMIm uses the community user stored
 * through setCommunityUser. AccountDb and AppConfig are nested helpers, reached through mDb and
 * getAppConfig.
 */
package com.quavivio.app.all;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.goomeim.chat.ChatHelper;
import com.quavivio.app.all.log.AppConfigs;
import com.quavivio.app.all.bean.Account;
import com.quavivio.app.all.bean.Device;
import com.quavivio.app.all.bean.DomainAdd;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.update.UpdateInfo;
import com.quavivio.app.framework.app.BaseApiClient;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.framework.util.StringUtils;
import com.quavivio.app.newbusiness.model.md.DomainMd;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.AppSettings;
import com.quavivio.app.util.ConfigUtils;
import com.quavivio.app.util.DisplayUtil;
import com.quavivio.app.util.GeoUtil;

import net.garroria.im.GMCallBack;
import net.garroria.im.GMError;
import net.garroria.im.chat.GMClient;
import net.garroria.im.chat.GMOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: the logged-in session, the server host and the saved accounts.
 */
public class AllOnlineApp extends Application {
    /**
     * Preference naming the server that answers the domain lookup and every host named in the
     * code ("host:port"); empty means the hosts as named.
     */
    public static final String PREF_SERVER = "server_address";

    /**
     * Set in onCreate and returned by getInstantce; it is null only before the Application has
     * been created.
     */
    public static AllOnlineApp mApp;
    /** Topics posted in this run: the local id of each (its time of writing) to its id on the server. */
    public static java.util.Map<String, String> topicLocNetIdMap = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /** Pictures uploaded in this run: the local file of each to its address on the server. */
    public static java.util.Map<String, String> topicLocNetUrlMap = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /**
     * Created in onCreate, so any code that reads it earlier sees null.
     */
    public static AccountDb mDb;
    /** Sends the requests whose answer the caller waits for. */
    public static BaseApiClient mApiClient;
    /** The version check's answer; null until it has come. */
    public static UpdateInfo gUpdateInfo;

    /**
     * These start as empty strings rather than null, so string checks on them need no null guard.
     */
    public static String sAccount = "";
    public static String sTarget = "";
    public static String sPassword = "";
    public static Token sToken = new Token();
    /** The phone of the signed-in account, and of the device when the user signed in as a device (usertype 99). */
    public static String mPhone = "";
    public static String mDevicePhone = "";
    public static String loginType = "";
    public static boolean tryAccount;
    public static boolean loginByCache;
    public static boolean isBeyondLimit;
    public static boolean isFromQqLogin;
    public static String qqNickName = "";
    /** A device's details were changed (allDevice is the changed one); the device screens reload it. */
    public static boolean isModifyDevice;

    public static String sHost = "";
    /**
     * The server's time in ms captured at app start; 0 means it is not yet known, and
     * getServerTime then uses the phone's clock.
     */
    public static long sTime;
    public static int sHttps;
    public static DomainAdd sDomainAdd;

    public static String pushAccount;
    public static String pushPassword;
    public static String pushUmeng;
    public static boolean pushLogin;
    public static boolean isBindGpns;
    /** Set when the app was opened from a push notification. */
    public static boolean isShowNotification;
    public static String sUniqueID = "";
    public static String sChannelID = "";

    /** A device edited on another screen, for the map screens to pick up its name and number. */
    public static Device allDevice;
    /** The user asked to be told when the followed car starts moving. */
    public static boolean isMovinging;
    /** The device the monitor shows in its beyond-limit mode. */
    public static Device clickDevice;
    /** A downloaded offline map has a newer version on the server. */
    public static boolean sHasUpdate;
    /** A fence was set since the monitor last looked. */
    public static boolean isSetFence;

    public static int screenWidth;
    public static int screenHeight;
    /** The community home's adverts (the square's first row), as the square last fetched them. */
    public static java.util.ArrayList advers;
    public static double adLat;
    public static double adLng;

    private static long appStartTime;
    private static CommunityUser communityUser = new CommunityUser();
    private static final AppConfig appConfig = new AppConfig();

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        // The IM type comes from a JVM system property and defaults to IM_GM when that property is
        // absent.
        ConfigUtils.imType = System.getProperty(ConfigUtils.IM_TYPE, ConfigUtils.IM_GM);
        // PrefsUtil must be initialised before channel_id and the server preference are read
        // below.
        PrefsUtil.init(this);
        mDb = new AccountDb(this);
        mApiClient = new BaseApiClient();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        DisplayUtil.init(this);
        AppSettings.locale = getResources().getConfiguration().locale;
        AppSettings.language = AppSettings.locale.toString();
        // Settings.Secure.ANDROID_ID is read once here and kept as sUniqueID for the rest of the
        // process.
        sUniqueID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        sChannelID = PrefsUtil.getString("channel_id", "");
        String server = getServerAddress();
        if (!StringUtils.isEmpty(server)) {
            DomainMd.getInstance().setCartrackingHost("http://" + server + "/");
            DomainMd.getInstance().setCommunityHost("http://" + server + "/");
            DomainMd.getInstance().setCommunityPicup("http://" + server + "/");
        }
    }

    /** The running application. */
    public static AllOnlineApp getInstantce() {
        return mApp;
    }

    /** The server set by PREF_SERVER, or empty. */
    public static String getServerAddress() {
        return PrefsUtil.getString(PREF_SERVER, "");
    }

    public static void setAppStartTime(long time) {
        appStartTime = time;
    }

    public static long getAppStartTime() {
        return appStartTime;
    }

    /** The server's clock now (ms): the phone's, moved by how far the server's (sTime, at the start) was off. */
    public static long getServerTime() {
        long now = System.currentTimeMillis();
        // Adds the offset between the two clocks. If sTime is 1,000,000 and appStartTime is
        // 990,000, a phone time of 995,000 gives 1,005,000. If either value is still 0, the phone
        // time is returned unchanged.
        return sTime == 0 || appStartTime == 0 ? now : now + sTime - appStartTime;
    }

    public static CommunityUser getCommunityUser() {
        return communityUser;
    }

    /** The community account that logged in; null forgets it. */
    public static void setCommunityUser(CommunityUser user) {
        // Never stores null, so getCommunityUser always returns an object and callers test its uid
        // and ticket instead.
        communityUser = user == null ? new CommunityUser() : user;
    }

    /**
     * Starts the IM client and logs the community user in to it: the IM account is the community
     * uid, its password the community ticket. A user not logged in to the community is not logged in.
     */
    public static void loginGMIm(Context context) {
        // The client is initialised and ChatHelper started on every call, even when no login
        // follows.
        GMClient.getInstance().init(context, new GMOptions());
        ChatHelper.getInstance().start();
        CommunityUser user = getCommunityUser();
        if (StringUtils.isEmpty(user.getUid()) || StringUtils.isEmpty(user.getTicket())) {
            return;
        }
        // The uid is parsed as a decimal long only after the emptiness check above.
        final long uid = Long.parseLong(user.getUid());
        // Login runs asynchronously; its outcome is only logged and is not reported back to the
        // caller.
        GMClient.getInstance().login(uid, user.getTicket(), new GMCallBack() {
            @Override
            public void onSuccess() {
                Log.i("AllOnlineApp", "IM login of " + uid);
            }

            @Override
            public void onError(GMError error) {
                Log.w("AllOnlineApp", "IM login of " + uid + " failed: " + error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    public static Location getCurrentLocation() {
        return GeoUtil.getLocation();
    }

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    /** The push channel this install was registered under. */
    public static String channelId(Context context) {
        // PrefsUtil is initialised with the given context first, so this also works when called
        // before onCreate has done so.
        if (StringUtils.isEmpty(sChannelID)) {
            PrefsUtil.init(context);
            sChannelID = PrefsUtil.getString("channel_id", "");
        }
        return sChannelID;
    }

    /**
     * Switches the app delivered by the server.
     */
    public static class AppConfig extends AppConfigs {
        private boolean buglyUpgradeAgent;
        /** The least amount (fen) the wallet lets the user withdraw. */
        private int balance_min_withdraw_amount = 20000;
        /** How many working days a withdrawal takes to arrive. */
        private String balance_withdraw_deal_with_days = "1~3";
        /** 1: the wallet offers recharging. */
        private int recharge_show_onoff = 1;

        public boolean isBuglyUpgradeAgent() {
            return buglyUpgradeAgent;
        }

        public int getBalance_min_withdraw_amount() {
            return balance_min_withdraw_amount;
        }

        public String getBalance_withdraw_deal_with_days() {
            return balance_withdraw_deal_with_days;
        }

        public int getRecharge_show_onoff() {
            return recharge_show_onoff;
        }
    }

    /**
     * Saved logins, newest first.
     */
    public static class AccountDb extends SQLiteOpenHelper {

        AccountDb(Context context) {
            // Schema version 1; onCreate runs only when the database file does not exist yet.
            super(context, "accounts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // account is the primary key, so each account name has one row. time is TEXT, so the
            // ordering below compares strings, which follows the times only when every value has
            // the same format and length.
            db.execSQL("CREATE TABLE account (account TEXT PRIMARY KEY, password TEXT, time TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        public List<Account> getAccounts() {
            List<Account> list = new ArrayList<Account>();
            // With no projection, columns come back in CREATE TABLE order, which the indexes 0 to
            // 2 below rely on; rows are sorted newest first by time.
            Cursor c = getReadableDatabase().query("account", null, null, null, null, null, "time DESC");
            try {
                while (c.moveToNext()) {
                    Account a = new Account();
                    a.account = c.getString(0);
                    a.password = c.getString(1);
                    a.time = c.getString(2);
                    list.add(a);
                }
            } finally {
                // The finally block closes the cursor even when reading a row throws.
                c.close();
            }
            return list;
        }

        public void saveAccount(Account account) {
            ContentValues v = new ContentValues();
            v.put("account", account.account);
            v.put("password", account.password);
            v.put("time", account.time);
            // CONFLICT_REPLACE turns a second save of the same account into a replacement of its
            // password and time, which moves the account to the top of getAccounts when the new
            // time is the latest.
            getWritableDatabase().insertWithOnConflict("account", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }

        public void deleteAccount(String account) {
            // Deleting an account that has no row changes nothing.
            getWritableDatabase().delete("account", "account = ?", new String[]{account});
        }
    }
}
