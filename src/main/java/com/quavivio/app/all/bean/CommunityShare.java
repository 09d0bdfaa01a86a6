/*
 * Read-only share contents. Each field stays null unless filled from outside the class, so code
 * that shares must allow for gaps.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * What a shared topic or event carries: title, description, link and picture.
 */
public class CommunityShare implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    private String description;
    private String url;
    private String img;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }
}
