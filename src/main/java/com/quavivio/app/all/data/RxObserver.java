/*
 * Adapts the newer ApiSubscriber for the card and device calls: onFailure is routed to
 * onHttpError, which subclasses may override, and whose default hands the error back to
 * ApiSubscriber's own failure handling.
 */
package com.quavivio.app.all.data;

import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.view.MessageView;

/**
 * Receives the answer of a request of the card and device interface: onNext, or onHttpError with
 * whatever went wrong (by default shown on the screen given, if any).
 */
public abstract class RxObserver<T> extends ApiSubscriber<T> {

    public RxObserver() {
        super();
    }

    public RxObserver(MessageView view) {
        super(view);
    }

    /**
     * Calls super.onFailure, not this.onFailure, because onFailure here calls onHttpError and
     * would loop.
     */
    public void onHttpError(ExceptionHandle.ResponeThrowable e) {
        super.onFailure(e);
    }

    @Override
    public void onFailure(ExceptionHandle.ResponeThrowable e) {
        onHttpError(e);
    }
}
