/*
 * Activity that shows the location search layout. BioEditFragment starts it with REQUEST_CODE and
 * reads a parcelable "location" extra from an OK result. All three codes come from IdCounters when
 * the class is initialized.
 */
package com.mivevex.androix.settings;

import android.os.Bundle;

import com.mivevex.androix.R;

import app.navigation.NavigationActivity;
import app.util.IdCounters;

public class BioLocationSearchActivity extends NavigationActivity {
    public static final int REQUEST_CODE = IdCounters.nextFirstId();
    public static final int SECONDARY_CODE = IdCounters.nextSecondId();
    public static final int TERTIARY_CODE = IdCounters.nextSecondId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bio_location_search_activity);
    }
}
