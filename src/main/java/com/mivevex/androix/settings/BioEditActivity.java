/*
 * Hosts the bio editing screen by inflating the bio_edit_activity layout and installing its
 * toolbar, with true passed as the home flag.
 */
package com.mivevex.androix.settings;

import android.os.Bundle;

import com.mivevex.androix.R;

import app.ui.BaseActivity;

public class BioEditActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bio_edit_activity);

        setupToolbar(R.id.toolbar, true);
    }
}
