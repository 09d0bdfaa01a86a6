/*
 * Scrolls the activity's list to the first row of a letter touched on the side bar. The adapter
 * maps the letter's first character to a row, and a negative position leaves the list where it is.
 */
package com.quavivio.app.all.ui.im;

import com.quavivio.app.all.widget.SideBar;

/** A touched letter of the side bar shows the first member of that letter. */
class SideBarLetterListener implements SideBar.TouchingLetterListener {
    private final GmSelectAtUserActivity activity;

    SideBarLetterListener(GmSelectAtUserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        if (activity.adapter != null) {
            int position = activity.adapter.getPositionForSection(letter.charAt(0));
            if (position >= 0) {
                activity.listView.setSelection(position);
            }
        }
    }
}
