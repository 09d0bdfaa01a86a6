/*
 * Holds the sections a new topic can be sent to and draws them as chips, with at most one
 * selected. Null entries, sections without an id and the one with id "0" are left out. Chip colour
 * comes from the mode: red-packet red for mode 2, the send colour otherwise, with text and
 * background colours swapped when a chip is selected.
 */
package com.quavivio.app.all.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.newbusiness.model.response.CommunitySections;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections a new topic may go to, as chips; one may be picked (none: the square). Mode 1 is a
 * topic, mode 2 a red-packet topic, which is shown in red.
 */
public class SectionListAdapter implements ItemAdapter {
    private final Context context;
    private final List<CommunitySection> sections = new ArrayList<>();
    private final int mode;
    /**
     * -1 means nothing is picked.
     */
    private int selected = -1;

    public SectionListAdapter(Context context, CommunitySections sections, int mode) {
        this.context = context;
        this.mode = mode;
        if (sections != null && sections.getSections() != null) {
            for (CommunitySection s : sections.getSections()) {
                if (s != null && s.getId() != null && !"0".equals(s.getId())) {
                    this.sections.add(s);
                }
            }
        }
    }

    /** How many chips to show. */
    public int getDisplayCount() {
        return sections.size();
    }

    /** Picks the section at the position; picking it again drops it. */
    public void setSelectedPosition(int position) {
        // Toggles: picking 2 with nothing picked selects 2, picking 2 again goes back to -1, and
        // picking 3 moves the pick to 3. No redraw happens here.
        selected = selected == position ? -1 : position;
    }

    /** The picked section, or null. */
    public CommunitySection getSelectedSection() {
        // Checks the range, so -1 or a stale index past the list gives null.
        return selected >= 0 && selected < sections.size() ? sections.get(selected) : null;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView chip = (TextView) LayoutInflater.from(context).inflate(R.layout.item_section_chip, parent, false);
        chip.setText(sections.get(position).getName());
        int color = context.getResources().getColor(mode == 2 ? R.color.redpacket_red : R.color.community_addtopic_send);
        boolean on = position == selected;
        chip.setSelected(on);
        chip.setTextColor(on ? Color.WHITE : color);
        chip.setBackgroundColor(on ? color : Color.WHITE);
        return chip;
    }
}
