/*
 * Supplies a count and per-position views to CommunityVerticalScrollView's wrapping-row layout.
 */
package com.quavivio.app.all.adapter;

import android.view.View;
import android.view.ViewGroup;

/** The items a CommunityVerticalScrollView lays out in wrapping rows. */
public interface ItemAdapter {
    int getCount();

    View getView(int position, View convertView, ViewGroup parent);
}
