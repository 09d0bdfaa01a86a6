/*
 * A mutable Serializable bean with a getter and a setter for each field, and nothing computed. All
 * fields start null, zero or false, so a new entry is neither uploaded nor an add button until the
 * setters say so.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/**
 * A picture of a topic being written: the local file (source_image) and, once uploaded, where the
 * server keeps it (domain + img_path); net tells it is uploaded. The add button of a picture grid
 * is an entry too (isAddButton).
 */
public class CommunityImageInfo implements Serializable {
    /**
     * Fixed so that instances serialized earlier stay readable after fields are added.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Public, and also reachable through isAddButton and setAddButton; both read and write this
     * same flag.
     */
    public boolean isAddButton;
    private String source_image;
    private String img_path;
    private String domain;
    private int width;
    private int height;
    private boolean net;

    public boolean isAddButton() {
        return isAddButton;
    }

    public void setAddButton(boolean addButton) {
        isAddButton = addButton;
    }

    public String getSource_image() {
        return source_image;
    }

    public void setSource_image(String source_image) {
        this.source_image = source_image;
    }

    public String getImg_path() {
        return img_path;
    }

    public void setImg_path(String img_path) {
        this.img_path = img_path;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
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

    public boolean isNet() {
        return net;
    }

    public void setNet(boolean net) {
        this.net = net;
    }
}
