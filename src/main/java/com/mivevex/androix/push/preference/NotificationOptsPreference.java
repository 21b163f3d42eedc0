/*
 * Fills a preference category with one of three contents, clearing the old children each time: an
 * empty-state summary, a single permission-request row, or one switch per notification option.
 * Each switch's key is the option type behind a fixed prefix. onPreferenceChange strips that
 * prefix to tell PushController which type changed. The switches are not persisted, so their state
 * comes only from the options passed to setOpts.
 */
package com.mivevex.androix.push.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.widget.MultilineSwitchPreference;
import com.mivevex.fanapp.push.data.NotificationOptsResponse;

import java.util.List;

import push.PushController;

/**
 * One switch per kind of push notification; changes go to the PushController.
 */
public class NotificationOptsPreference extends PreferenceCategory implements Preference.OnPreferenceChangeListener {

    /**
     * Put in front of each option type to form a key, and cut off again by its length in
     * onPreferenceChange.
     */
    private static final String KEY_PREFIX = "push_opt_";

    public NotificationOptsPreference(Context context) {
        super(context);
    }

    public NotificationOptsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showEmptyState() {
        removeAll();
        setSummary(R.string.settings_summary_push_empty);
    }

    /**
     * Shown while the app may not post notifications: a single row that asks for the permission.
     */
    public void setPermissionRequestListener(Preference.OnPreferenceClickListener listener) {
        removeAll();
        setSummary(null);
        Preference request = new Preference(getContext());
        request.setTitle(R.string.settings_push_permission_request);
        // Not persistent, so tapping the row stores nothing in shared preferences.
        request.setPersistent(false);
        request.setOnPreferenceClickListener(listener);
        addPreference(request);
    }

    public void setOpts(List<NotificationOptsResponse.NotificationOpt> opts) {
        removeAll();
        setSummary(null);
        for (NotificationOptsResponse.NotificationOpt opt : opts) {
            MultilineSwitchPreference pref = new MultilineSwitchPreference(getContext());
            pref.setTitle(opt.getLabel());
            pref.setPersistent(false);
            pref.setKey(KEY_PREFIX + opt.getType());
            pref.setOnPreferenceChangeListener(this);
            pref.setChecked(opt.isEnabled());
            addPreference(pref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Non-boolean values are refused, which leaves the switch as it was. Returning true lets
        // the switch take its new state.
        if (!(newValue instanceof Boolean)) {
            return false;
        }
        // For example, a key of "push_opt_x" sends the type "x".
        PushController.getInstance().setNotificationOpt(preference.getKey().substring(KEY_PREFIX.length()), (Boolean) newValue);
        return true;
    }
}
