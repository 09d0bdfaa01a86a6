/*
 * Wraps the shared ActivityService. Every request method forwards to the service and records the
 * id it returns. callback passes on only answers whose id is recorded, and removes the id so each
 * answer reaches the listener once. start registers with the service before marking itself ready
 * and telling the listener. stop clears ready and unregisters, after which no answers arrive.
 */
package com.quavivio.app.all.appWidget;

import android.content.Context;

import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The widget's server client: sends its requests through ActivityService and hands the answers
 * of its own requests to its listener.
 */
public class ReverseGeocoder implements ActivityService.RequestCallback {

    public interface GeocodeListener {
        default void onReady() {
        }

        default void onResult(int requestId, Result result) {
        }
    }

    private final ActivityService service;
    private final GeocodeListener listener;
    /**
     * Synchronized so that requests and answers can add and remove ids from different threads. A
     * set keeps one copy of an id, so an id that repeats is delivered only once.
     */
    private final Set<Integer> requestIds = Collections.synchronizedSet(new HashSet<Integer>());
    private volatile boolean ready;

    public ReverseGeocoder(Context context, GeocodeListener listener) {
        this.service = ActivityService.getInstance(context);
        this.listener = listener;
    }

    public void start() {
        service.addCallback(this);
        ready = true;
        listener.onReady();
    }

    public void stop() {
        ready = false;
        service.removeCallback(this);
    }

    public boolean isReady() {
        return ready;
    }

    public int requestDomains(String host) {
        return track(service.getDomain(0, host));
    }

    public int login(String account, String password, String loginType, String push, long time) {
        return track(service.login(0, account, password, loginType, push, time));
    }

    public int requestTargets(String token, String account, String target) {
        return track(service.getSubAccounts(0, token, account, target));
    }

    public int requestStatesBatch(String account, String target, String token, String mapType) {
        return track(service.getDeviceStates(0, account, target, token, mapType));
    }

    public int requestDeviceStates(String[] imeis, String account, String token, String mapType) {
        return track(service.getDeviceStates(0, imeis, account, token, mapType));
    }

    public int geofenceCommand(String token, int type, String param, int onOff, String account, String mapType,
                               String imei) {
        return track(service.updateFence(0, token, type, param, onOff, account, mapType, imei));
    }

    public int reverseGeocode(String token, double lng, double lat, String account, String coordType) {
        return track(service.getAddress(0, token, lng, lat, account, coordType));
    }

    /**
     * Returns the service's id unchanged, so the caller can match it against onResult.
     */
    private int track(int requestId) {
        requestIds.add(requestId);
        return requestId;
    }

    @Override
    public void callback(int requestId, Result result) {
        // Answers to requests made by other clients of the same service have no recorded id and
        // are dropped here. Because remove succeeds only once, a second answer with the same id is
        // ignored.
        if (requestIds.remove(requestId)) {
            listener.onResult(requestId, result);
        }
    }
}
