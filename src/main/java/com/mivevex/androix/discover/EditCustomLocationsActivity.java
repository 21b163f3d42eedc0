/*
 * Opens the shared custom item editor for locations, creating a single LocationEditFragment on
 * first request and reusing it after that.
 */
package com.mivevex.androix.discover;

import com.mivevex.androix.R;

import app.discover.EditCustomActivity;
import app.discover.EditItemsFragment;
import app.discover.LocationEditFragment;

public class EditCustomLocationsActivity extends EditCustomActivity {
    public LocationEditFragment locationFragment;

    @Override
    public EditItemsFragment getFragment() {
        // Created lazily and kept in the field, so repeated calls return the same fragment.
        if (locationFragment == null) {
            locationFragment = new LocationEditFragment();
        }
        return locationFragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_custom_locations_activity_label;
    }
}
