/*
 * Adds no fields or methods. It is a CommunityImageInfo under its own name, used for reply
 * pictures.
 */
package com.quavivio.app.all.bean;

import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;

/**
 * A picture chosen for a reply: the same as a topic's picture (its file on the device, its size,
 * and once uploaded its place on the server). The buttons of a picture panel are ImageInfos too
 * (isAddButton).
 */
public class ImageInfo extends CommunityImageInfo {
    private static final long serialVersionUID = 1L;
}
