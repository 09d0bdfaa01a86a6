package com.quavivio.app.all.data;

/**
 * The steps of a request of the card and device interface: those of the newer interface
 * (applySchedulers, handleResponse).
 */
public class RxSchedulers extends com.quavivio.app.newbusiness.data.RxSchedulers {
}
