/*
 * Plugs into ActRegisterActivity's form through two hooks: addExtraFields builds one EditText per
 * display name, tagged with that name, and readExtraFields gathers the trimmed entries in form
 * order, or returns null after a toast when one is blank.
 */
package com.quavivio.app.newbusiness.ui.community;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavivio.app.all.R;
import com.quavivio.app.all.activity.ActRegisterActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-up form of an event that asks for more than name, phone and people: one field for each
 * name in the event's display list, each to be filled in.
 */
public class ActRegister2Activity extends ActRegisterActivity {
    private final List<EditText> fields = new ArrayList<EditText>();

    @Override
    protected void addExtraFields(LinearLayout container) {
        // With no display list no fields are added, and readExtraFields then returns an empty map.
        if (detail.getDisplay() == null) {
            return;
        }
        for (String name : detail.getDisplay()) {
            EditText field = (EditText) LayoutInflater.from(this).inflate(R.layout.act_register_field, container, false);
            field.setHint(name);
            field.setTag(name);
            container.addView(field);
            fields.add(field);
        }
    }

    @Override
    protected Map<String, String> readExtraFields() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (EditText field : fields) {
            String value = field.getText().toString().trim();
            if (value.isEmpty()) {
                toast(getString(R.string.register_field_empty, field.getTag()));
                // Null, not a partial map, tells the caller to stop at the first empty field;
                // later fields are not checked.
                return null;
            }
            // A name listed twice keeps its first position but takes the later field's value.
            values.put((String) field.getTag(), value);
        }
        return values;
    }
}
