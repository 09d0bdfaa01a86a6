package com.quavivio.app.all.data;

/**
 * The errors of the card and device interface, which are those of the newer interface
 * (ExceptionHandle.ResponeThrowable with its code and message).
 */
public class ExceptionHandle extends com.quavivio.app.newbusiness.data.ExceptionHandle {
}
