/*
 * Paging cursor made of a numeric pointer and a string id, which a caller sends back to ask for
 * the page after the last one read.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

/**
 * Where a paged list stopped; a new one (pointer 0, id "0") asks for the first page.
 */
public class Readpos implements Serializable {
    private static final long serialVersionUID = 1L;
    private double pointer = 0;
    private String id = "0";

    public double getPointer() {
        return pointer;
    }

    public String getId() {
        return id;
    }
}
