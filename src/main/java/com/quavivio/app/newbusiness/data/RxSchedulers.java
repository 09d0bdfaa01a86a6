/*
 * Supplies two ObservableTransformers for compose. One runs the subscription on the I/O scheduler
 * and delivers on the Android main thread. The other turns an answer whose isSuccess is false into
 * a ServerException, which reaches onError and, through ExceptionHandle, ApiSubscriber.onApiError.
 */
package com.quavivio.app.newbusiness.data;

import com.quavivio.app.newbusiness.model.response.RespBase;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * The steps every request of the newer interface goes through.
 */
public class RxSchedulers {

    /** Sends on an I/O thread and answers on the main thread. */
    public static <T> ObservableTransformer<T, T> applySchedulers() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn decides where the request runs wherever it sits in the chain, while
                // observeOn affects only the steps after it.
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /** Passes on the answers the server marked successful; any other becomes an error with its message. */
    public static <T extends RespBase> ObservableTransformer<T, T> handleResponse() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.map(new Function<T, T>() {
                    @Override
                    public T apply(T resp) {
                        if (!resp.isSuccess()) {
                            // Throwing inside map ends the stream with this error, so the refused
                            // answer never reaches onNext.
                            throw new ExceptionHandle.ServerException(resp.getCode(), resp.getMsg());
                        }
                        return resp;
                    }
                });
            }
        };
    }
}
