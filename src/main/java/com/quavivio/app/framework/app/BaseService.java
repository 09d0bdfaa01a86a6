/*
 * Holds the single callback a bound screen registers and forwards task results to it; a later
 * setCallback replaces the earlier one.
 */
package com.quavivio.app.framework.app;

import android.app.Service;

/**
 * A service that reports the results of its tasks to the one screen bound to it.
 */
public abstract class BaseService extends Service {

    public interface ServiceCallback {
        void onTaskResult(int taskId, Result result);
    }

    protected ServiceCallback callback;

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    /** Tells the bound screen that a task is done. */
    protected void report(int taskId, Result result) {
        // With no screen set, the result is dropped.
        if (callback != null) {
            callback.onTaskResult(taskId, result);
        }
    }
}
