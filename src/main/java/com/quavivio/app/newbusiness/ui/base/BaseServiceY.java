/*
 * Base service that cannot be bound, since onBind returns null. It gathers RxJava subscriptions
 * into a lazily created CompositeDisposable and disposes them all when the service is destroyed.
 */
package com.quavivio.app.newbusiness.ui.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseServiceY extends Service {
    private CompositeDisposable disposables;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    protected void addDisposable(Disposable disposable){
        if(disposables==null){
            disposables=new CompositeDisposable();
        }
        disposables.add(disposable);
    }
    /**
     * clear disposes every subscription but keeps the container usable for later additions.
     */
    protected void disposeAll(){
        if(disposables!=null&&disposables.size()>0){
            disposables.clear();
        }
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }
}
