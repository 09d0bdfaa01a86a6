/*
 * Holds one picture's address, pixel size and optional thumbnail address as a plain serializable
 * bean filled through setters; the thumbnail getter is its only logic.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/** A picture of a topic or reply: its address and size in pixels, and the address of a small copy. */
public class Picture implements Serializable {
    private static final long serialVersionUID = 1L;
    private String picture;
    private int width;
    private int height;
    private String thumbnailUrl;

    public Picture() {
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** The small copy's address; the picture itself when none was made. */
    public String getThumbnailUrl() {
        // Only null falls back to the picture; an empty thumbnail string is returned as it is, not
        // replaced.
        return thumbnailUrl == null ? picture : thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
