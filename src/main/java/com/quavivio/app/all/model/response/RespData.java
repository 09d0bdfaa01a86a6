/*
 * Generic reply wrapper adding one typed data payload to RespBase's fields, read back through
 * getData.
 */
package com.quavivio.app.all.model.response;

import com.quavivio.app.newbusiness.model.response.RespBase;

/** An answer whose "data" is one object of type T. */
public class RespData<T> extends RespBase {
    private T data;

    public T getData() {
        return data;
    }
}
