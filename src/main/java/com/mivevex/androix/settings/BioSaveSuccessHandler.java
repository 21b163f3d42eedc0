/*
 * Handles a finished bio save on the main thread. A FALSE result shows a notice that the bio will
 * be saved after account creation, and then the hosting activity is backed out of.
 */
package com.mivevex.androix.settings;

import android.content.Context;
import android.widget.Toast;

import com.mivevex.androix.R;
import com.mivevex.androix.util.Promise;

public class BioSaveSuccessHandler extends Promise.MainThreadValueCallback<Boolean> {
    private final BioEditFragment fragment;

    public BioSaveSuccessHandler(BioEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void acceptOnMain(Boolean savedNow) {
        Context context = fragment.getContext();
        // Without a context, neither the toast nor the back navigation runs.
        if (context == null) return;

        if (savedNow != null && savedNow == Boolean.FALSE) {
            Toast.makeText(context, R.string.bio_will_save_after_account_creation, Toast.LENGTH_LONG).show();
        }

        // close the activity
        fragment.getBaseActivity().onBackPressed();
    }
}
