/*
 * Rebinds the standard title view of a switch preference with single-line mode off and no line
 * limit each time the row is bound.
 */
package com.mivevex.androix.shared.widget;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Switch preference whose title wraps onto more lines instead of being cut off.
 */
public class MultilineSwitchPreference extends SwitchPreference {

    public MultilineSwitchPreference(Context context) {
        super(context);
    }

    public MultilineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        // A layout without the standard title id is left as bound.
        if (title != null) {
            title.setSingleLine(false);
            // Removes any line cap the layout sets.
            title.setMaxLines(Integer.MAX_VALUE);
        }
    }
}
