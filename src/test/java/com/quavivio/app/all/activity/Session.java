package com.quavivio.app.all.activity;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.AppDriver;
import com.quavivio.app.all.bean.Token;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;

/** A login made as the app makes it (the domain's host, then ActivityService's login), and waiting for the app. */
class Session {

    /** Logs the account in ("体验用户": the trial login) and keeps the session as LoginActivity does. */
    static Token login(StandInServer server, String account, String password) throws Exception {
        AllOnlineApp.sHost = "127.0.0.1:" + server.port();
        ActivityService service = ActivityService.getInstance(RuntimeEnvironment.getApplication());
        Result[] answer = new Result[1];
        int[] request = new int[1];
        // The callback receives the answers to all requests and keeps only the one whose id
        // matches the login. The one-element arrays let the lambda write those values.
        ActivityService.RequestCallback callback = (id, result) -> {
            if (id == request[0]) {
                answer[0] = result;
            }
        };
        service.addCallback(callback);
        request[0] = "体验用户".equals(account) ? service.loginTry(0, account)
                : service.login(0, account, password, "account", "gpns", 0);
        waitFor(() -> answer[0] != null);
        service.removeCallback(callback);
        AllOnlineApp.sToken = (Token) answer[0].mResult;
        AllOnlineApp.sAccount = account;
        return AllOnlineApp.sToken;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Steps at most 200 times; the final assert fails the test if the condition still does not
        // hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AppDriver.step();
        }
        assertTrue(condition.call());
    }

    static String toast() {
        // String.valueOf turns an absent toast into the text "null" instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
