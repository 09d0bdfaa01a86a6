/*
 * Builds the client, token and account values for the card and device interface by asking
 * AppSession on every call, so it always reflects the current login.
 */
package com.quavivio.app.all;

/**
 * The signed-in user as the card and device interface names it in each request.
 */
public class UserSession {
    private static UserSession instance;

    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /** The client the requests come from: its type and language, e.g. "android,zh". */
    public String getClientParam() {
        // The type and the language are joined by a comma, e.g. "android" and "en" give
        // "android,en".
        return AppSession.getInstance().getClientType() + "," + AppSession.getInstance().getLanguage();
    }

    public String getAccessToken() {
        return AppSession.getInstance().getToken();
    }

    public String getAccount() {
        return AppSession.getInstance().getAccount();
    }
}
