/*
 * Routes the end of one request to the subclass and, when given, to a screen. onError converts any
 * throwable through ExceptionHandle and hides the loading indicator first. It then calls
 * onApiError or onFailure depending on whether the cause is a server refusal. onNext is left to
 * subclasses.
 */
package com.quavivio.app.newbusiness.data;

import com.quavivio.app.newbusiness.view.MessageView;

import io.reactivex.observers.DisposableObserver;

/**
 * Receives the answer of one request of the newer interface: onNext with the answer, or the error
 * to show: onApiError when the server refused the request, onFailure otherwise (and, unless
 * overridden, for a refusal too). Given a screen, the error's message is shown on it, and the
 * screen's loading indicator goes once the request has ended.
 */
public abstract class ApiSubscriber<T> extends DisposableObserver<T> {
    /**
     * May be null; every use checks for that, so a subscriber without a screen reports only to its
     * overrides.
     */
    private final MessageView view;

    public ApiSubscriber() {
        this(null);
    }

    public ApiSubscriber(MessageView view) {
        this.view = view;
    }

    public void onFailure(ExceptionHandle.ResponeThrowable e) {
        if (view != null) {
            view.showMessage(e.getErrCodeMessage());
        }
    }

    public void onApiError(ExceptionHandle.ResponeThrowable e) {
        onFailure(e);
    }

    @Override
    public void onError(Throwable e) {
        if (view != null) {
            view.hideLoading();
        }
        ExceptionHandle.ResponeThrowable error = ExceptionHandle.handleException(e);
        // handleException keeps the ServerException as the cause, which is how a refusal is told
        // apart from a network or parse error.
        if (error.getCause() instanceof ExceptionHandle.ServerException) {
            onApiError(error);
        } else {
            onFailure(error);
        }
    }

    @Override
    public void onComplete() {
        if (view != null) {
            view.hideLoading();
        }
    }
}
