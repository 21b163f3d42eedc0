/*
 * A settings category that builds one switch per email opt-in and sends toggles to the settings
 * service. setEmailOpts rebuilds all the children. Each switch's key is the opt type with a fixed
 * prefix, and onPreferenceChange strips that prefix to learn which type to update. showEmptyState
 * replaces the switches with an empty-state summary.
 */
package com.mivevex.androix.settings.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.widget.MultilineSwitchPreference;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;
import com.mivevex.shared.util.BCLog;

import java.util.List;

import services.AppServices;

public class EmailOptsPreference extends PreferenceCategory implements Preference.OnPreferenceChangeListener {

    public EmailOptsPreference(Context context) {
        super(context);
    }

    public EmailOptsPreference(Context context , AttributeSet attrs) {
        super(context , attrs);
    }

    /**
     * Removes every switch and shows the empty-state summary; setEmailOpts clears that summary
     * again.
     */
    public void showEmptyState() {
        removeAll();
        setSummary(R.string.settings_summary_email_empty);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a , int index) {
        return super.onGetDefaultValue(a , index);
    }

    /**
     * The list must not be null, because the loop iterates it directly. Each call replaces the
     * earlier switches instead of adding to them.
     */
    public void setEmailOpts(List<EmailOptsResponse.EmailOpt> emailOpts) {
        removeAll();
        setSummary(null);
        for (EmailOptsResponse.EmailOpt emailOpt : emailOpts) {
            MultilineSwitchPreference pref = new MultilineSwitchPreference(getContext());
            pref.setTitle(emailOpt.getLabel());
            // The switch is not persistent, so its checked state is not saved locally; the value
            // from the response sets it on each rebuild.
            pref.setPersistent(false);
            pref.setKey(keyForType(emailOpt.getType()));
            pref.setOnPreferenceChangeListener(this);
            pref.setChecked(emailOpt.isEnabled());
            addPreference(pref);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference , Object newValue) {
        // Returning false rejects the change so the switch keeps its old state. Returning true
        // lets it flip after the service call has been started.
        if (!(newValue instanceof Boolean)) return false;
        BCLog.uiLog.debug("Email opt for" , typeFromKey(preference.getKey()) , "changed to" , newValue);
        AppServices.getSettings().setEmailOpt(typeFromKey(preference.getKey()) , (Boolean) newValue);
        return true;
    }

    // Strips the "email_opt_" prefix added by keyForType
    public static String typeFromKey(String key) {
        // The prefix "email_opt_" is 10 characters long, so for example "email_opt_news" gives
        // "news". A key shorter than 10 characters would throw.
        return key.substring(10);
    }

    public static String keyForType(String type) {
        return "email_opt_" + type;
    }

}
