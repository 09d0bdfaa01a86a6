/*
 * Holds the answer of a version check: the update flag, version name, package link and
 * description.
 */
package com.quavivio.app.all.update;

/**
 * The server's answer to the version check: whether a newer version than this one exists, its
 * name, where its package is and what it brings.
 */
public class UpdateInfo {
    public boolean update;
    public String verName;
    public String url;
    public String desc;
}
