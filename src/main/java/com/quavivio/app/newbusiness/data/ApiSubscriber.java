package com.quavivio.app.newbusiness.data;

import io.reactivex.observers.DisposableObserver;

/**
 * Receives the answer of one request of the newer interface: onNext with the answer, or onFailure
 * with the error to show.
 */
public abstract class ApiSubscriber<T> extends DisposableObserver<T> {

    public abstract void onFailure(ExceptionHandle.ResponeThrowable e);

    @Override
    public void onError(Throwable e) {
        onFailure(ExceptionHandle.handleException(e));
    }

    @Override
    public void onComplete() {
    }
}
