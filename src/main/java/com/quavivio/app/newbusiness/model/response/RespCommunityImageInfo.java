/*
 * The uploaded picture's location comes under data as one CommunityImageInfo, beside the usual
 * code and msg.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/** The answer to a picture upload: where the server keeps it (domain + img_path). */
public class RespCommunityImageInfo extends RespBase implements Serializable {
    private CommunityImageInfo data;

    public CommunityImageInfo getData() {
        return data;
    }
}
