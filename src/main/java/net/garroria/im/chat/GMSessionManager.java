/*
 * Caches the last logged-in uid and login ticket in memory and mirrors them in the app's default
 * SharedPreferences, so they survive restarts. One eagerly built instance is shared, and every
 * preference access depends on the Context that getInstance takes from GMClient. Values load
 * lazily: -1 marks an unloaded uid, and null marks an unloaded ticket. The ticket is stored
 * encrypted and Base64-encoded through GMClient's crypto utilities.
 */
package net.garroria.im.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class GMSessionManager {

    private static final String TAG = GMSessionManager.class.getSimpleName();
    private static final String PREF_KEY_LOGIN_UID = "garroria.chat.loginuid";
    private static final String PREF_KEY_LOGIN_TICKET = "garroria.chat.loginticket";
    private static GMSessionManager instance = new GMSessionManager();
    private Context appContext = null;

    /**
     * Synchronized so that concurrent first calls agree on appContext. If GMClient has no context
     * yet, appContext stays null and the next call tries again.
     */
    public static synchronized GMSessionManager getInstance() {
        if (instance.appContext == null) {
            instance.appContext = GMClient.getInstance().getContext();
        }
        return instance;
    }

    /**
     * Within this class it is set only by getLastLoginUid and setLastLoginUid, and it stays null
     * until one of them runs.
     */
    public GMContact currentUser = null;

    private long lastLoginUid = -1;

    long getLastLoginUid() {
        // A value of -1 means not loaded. If the stored value is also -1, the preferences are read
        // again on every call, and currentUser becomes a contact with uid -1.
        if (lastLoginUid == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            lastLoginUid = prefs.getLong(PREF_KEY_LOGIN_UID, -1);
            currentUser = new GMContact(lastLoginUid);
        }
        return lastLoginUid;
    }

    void setLastLoginUid(long uid) {
        // A uid of -1 is ignored, so this method cannot clear the uid; clearLastLoginUser does
        // that.
        if (uid != -1) {
            currentUser = new GMContact(uid);
            lastLoginUid = uid;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_KEY_LOGIN_UID, uid);
            editor.apply();
        }
    }

    private String lastLoginTicket = null;

    String getLastLoginTicket() {
        if (lastLoginTicket == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String lastLoginTicketEncrypted = prefs.getString(PREF_KEY_LOGIN_TICKET, "");
            // An empty stored ticket is cached as an empty string, so later calls skip the
            // preference read.
            if (lastLoginTicketEncrypted.equals("")) {
                lastLoginTicket = "";
                return lastLoginTicket;
            }
            try {
                lastLoginTicket = GMClient.getInstance().getCryptoUtils().decryptBase64String(lastLoginTicketEncrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastLoginTicket;
    }

    void clearLastLoginUser() {
        try {
            // Resets the cache and stores -1, but currentUser keeps its previous contact.
            lastLoginUid = -1;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_KEY_LOGIN_UID, lastLoginUid);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearLastLoginTicket() {
        try {
            lastLoginTicket = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_LOGIN_TICKET, lastLoginTicket);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastLoginTicket(String ticket) {
        if (ticket != null) {
            // The cache is updated before encryption. If encryption throws, memory holds the new
            // ticket while the preferences keep the old one.
            lastLoginTicket = ticket;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            try {
                String lastLoginTicketEncrypted = GMClient.getInstance().getCryptoUtils().encryptBase64String(ticket);
                editor.putString(PREF_KEY_LOGIN_TICKET, lastLoginTicketEncrypted);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getLoginUid() {
        // Throws NullPointerException while currentUser is still null, that is, before
        // getLastLoginUid or setLastLoginUid has run.
        return currentUser.getUid();
    }

}
