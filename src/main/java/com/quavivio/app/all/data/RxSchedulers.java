/*
 * Adds RxJava 1 versions of the scheduling and answer-check steps of the newer RxSchedulers. Each
 * step class implements both the RxJava 2 ObservableTransformer and the RxJava 1 Transformer, so
 * one instance can be composed into either kind of observable. Schedule moves the work to an I/O
 * thread and delivers on the main thread. Result turns an answer the server refused into an error,
 * through the ServerException thrown in check.
 */
package com.quavivio.app.all.data;

import android.os.Handler;
import android.os.Looper;

import com.quavivio.app.all.model.response.RespData;
import com.quavivio.app.newbusiness.model.response.RespBase;

import java.util.concurrent.Executor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The steps of a request of the card and device interface: those of the newer interface
 * (applySchedulers, handleResponse), each also for the RxJava 1 requests of the older screens.
 */
public class RxSchedulers extends com.quavivio.app.newbusiness.data.RxSchedulers {
    /**
     * RxJava 1 has no main-thread scheduler of its own here, so an Executor that posts each task
     * to a Handler on the main looper is wrapped into one.
     */
    private static final rx.Scheduler MAIN_1 = rx.schedulers.Schedulers.from(new Executor() {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            main.post(command);
        }
    });

    /** Sends on an I/O thread and answers on the main thread, in either RxJava. */
    public static <T> Schedule<T> applySchedulers() {
        return new Schedule<T>();
    }

    /**
     * An answer the server refused becomes an error with its message. RxJava 2 passes the answer
     * on; RxJava 1 passes on its "data".
     */
    public static <T> Result<T> handleResult() {
        return new Result<T>();
    }

    /**
     * A fresh instance is returned by each applySchedulers call; it holds no state, so either
     * method may be called on it any number of times.
     */
    public static final class Schedule<T> implements ObservableTransformer<T, T>, rx.Observable.Transformer<T, T> {
        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public rx.Observable<T> call(rx.Observable<T> upstream) {
            return upstream.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(MAIN_1);
        }
    }

    /**
     * The RxJava 1 side takes RespData<T> and emits T, while the RxJava 2 side takes and emits the
     * same T.
     */
    public static final class Result<T> implements ObservableTransformer<T, T>,
            rx.Observable.Transformer<RespData<T>, T> {
        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.map(new io.reactivex.functions.Function<T, T>() {
                @Override
                public T apply(T resp) {
                    // On the RxJava 2 side, only answers that are RespBase subtypes are checked;
                    // any other type passes through unchecked.
                    if (resp instanceof RespBase) {
                        check((RespBase) resp);
                    }
                    return resp;
                }
            });
        }

        @Override
        public rx.Observable<T> call(rx.Observable<RespData<T>> upstream) {
            return upstream.map(new rx.functions.Func1<RespData<T>, T>() {
                @Override
                public T call(RespData<T> resp) {
                    // Because the check throws inside map, a refused answer ends the stream with
                    // onError carrying the server's code and message, and getData is never read.
                    check(resp);
                    return resp.getData();
                }
            });
        }

        /**
         * Any answer whose isSuccess is false becomes a ServerException carrying the answer's code
         * and msg.
         */
        private static void check(RespBase resp) {
            if (!resp.isSuccess()) {
                throw new ExceptionHandle.ServerException(resp.getCode(), resp.getMsg());
            }
        }
    }
}
