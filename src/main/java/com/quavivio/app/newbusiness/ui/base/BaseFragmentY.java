/*
 * Base fragment that gathers RxJava subscriptions added through addDisposable into one lazily
 * created CompositeDisposable. It disposes them all in onDestroy, before the superclass teardown.
 */
package com.quavivio.app.newbusiness.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseFragmentY extends Fragment {
    private CompositeDisposable disposables;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    /**
     * clear leaves the container usable, so subscriptions can still be added after this call.
     */
    protected void disposeAll() {
        if (disposables != null && disposables.size() > 0) {
            disposables.clear();
        }
    }


}
