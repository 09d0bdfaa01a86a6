/*
 * A read-only description block. text and img are both null unless filled from outside the class.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * One block of an event's description: a paragraph of text, or a picture (img, with its size).
 */
public class CommunityActContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String text;
    private String img;
    private int width;
    private int height;

    public String getText() {
        return text;
    }

    public String getImg() {
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Leaves width and height out: only the text and the picture address are printed.
        return "CommunityActContent{text=" + text + ", img=" + img + '}';
    }
}
