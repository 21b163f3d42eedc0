/*
 * A non-selectable settings row that inflates its own layout and shows version details. It fills a
 * string template with two fixed values, unless the view is in the layout editor.
 */
package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.R;

public class DebugPreference extends Preference {
    public TextView versionView;

    public DebugPreference(Context context , AttributeSet attrs) {
        super(context , attrs);
    }

    public final void bindViews(View root) {
        versionView = (TextView) root.findViewById(R.id.version_details);

    }

    @Override
    public View onCreateView(ViewGroup parent) {
        // The view built by the superclass is discarded, and a separate layout is inflated and
        // returned in its place.
        super.onCreateView(parent);
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_pref_debug , parent , false);
        bindViews(rootView);

        setSelectable(false);
        // In the layout editor, the version text is left as the layout defines it.
        if (rootView.isInEditMode()) return rootView;
        Resources r = parent.getContext().getResources();
        versionView.setText(r.getString(R.string.settings_label_version_template , "3.2.2" , 220428));
        return rootView;
    }

    @Override
    public void onPrepareForRemoval() {
        super.onPrepareForRemoval();

    }
}
