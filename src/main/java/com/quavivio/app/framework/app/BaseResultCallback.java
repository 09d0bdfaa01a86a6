package com.quavivio.app.framework.app;

/**
 * What a screen hears of a list it loads: a request's start, progress and end, the list's
 * refresh, changes and emptiness, a reload and a page picked. A screen overrides the events it listens for.
 */
public interface BaseResultCallback {
    default void onRequestStart() {
    }

    default void onRequestProgress(int curOffset) {
    }

    default void onRequestSuccess() {
    }

    default void onRequestFailed() {
    }

    default void onRefreshStart() {
    }

    default void onRefreshFinish() {
    }

    default void onDataDirty(int dirty) {
    }

    default void onListEmpty() {
    }

    default void onReload() {
    }

    default void onPageSelected(int position) {
    }

    /** The host's tab of this screen was picked again. */
    default void onTabReselected() {
    }

    /** The host's tab of this screen was left. */
    default void onTabUnselected() {
    }

    /** The host switched to its tab index. */
    default void onTabChanged(int index) {
    }
}
