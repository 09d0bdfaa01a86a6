/*
 * A lazily created process-wide singleton holding the one payment under way, set piece by piece
 * before paying. setFrom and setFromActivity clear each other, and the activity is held weakly so
 * a finished screen is not kept alive.
 */
package com.quavivio.app.pay;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The payment under way: what it pays for, how much (fen), the order, and the screen it started
 * from (a tag, or the screen itself).
 */
public class PayManager {
    private static PayManager instance;

    private IQuavivioPay.ORDER_FROM orderFrom;
    private long amount;
    private long orderId;
    private String from;
    private WeakReference<Activity> fromActivity;

    /**
     * Synchronized, so two threads asking first cannot create two instances.
     */
    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void setOrderFrom(IQuavivioPay.ORDER_FROM orderFrom) {
        this.orderFrom = orderFrom;
    }

    public IQuavivioPay.ORDER_FROM getOrderFrom() {
        return orderFrom;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /** The tag of the screen the payment started from (that screen is then not kept). */
    public void setFrom(String from) {
        this.from = from;
        this.fromActivity = null;
    }

    /** The screen the payment started from. */
    public void setFromActivity(Activity activity) {
        // get() on this reference returns null once the activity has been collected.
        this.fromActivity = new WeakReference<>(activity);
        this.from = null;
    }
}
