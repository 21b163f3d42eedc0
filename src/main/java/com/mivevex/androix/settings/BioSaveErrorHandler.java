package com.mivevex.androix.settings;

import android.content.Context;
import android.widget.Toast;

import com.mivevex.androix.R;
import com.mivevex.androix.util.Promise;

/**
 * Logs every save failure, but shows the toast only while getContext() still returns a context.
 */
public class BioSaveErrorHandler extends Promise.MainThreadErrorCallback {
    private final BioEditFragment fragment;

    public BioSaveErrorHandler(BioEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void rejectOnMain(String tag, Throwable t) {
        // Logged before the context check, so the failure is recorded even when no toast can be
        // shown.
        BioEditFragment.getLog().error(t, tag);
        Context context = fragment.getContext();
        if (context == null) return;

        Toast.makeText(context, R.string.bio_save_failed, Toast.LENGTH_LONG).show();
    }
}
