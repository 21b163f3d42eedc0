/*
 * Shows the open-source licenses screen. It binds its views, installs the toolbar as the action
 * bar with the title shown in a separate TextView, and lists licenses read from an XML resource in
 * a vertical list with dividers.
 */
package com.mivevex.androix.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.DividerDecoration;
import app.ui.BaseActivity;
import app.ui3.LegalLicensesAdapter;
import com.mivevex.androix.R;

public class LegalActivity extends BaseActivity {

    // FIELDS

    public Toolbar toolbar;
    public TextView titleView;
    public RecyclerView licensesView;

    // LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_activity);
        // Must run after setContentView, because findViewById needs the inflated layout; the
        // fields it fills are used just below.
        this.bindViews();

        setTitle(R.string.open_source_licenses_activity_title);
        setSupportActionBar(this.toolbar);

        // The toolbar's own title is cleared so the title appears only once, in titleView.
        this.toolbar.setTitle(null);
        this.titleView.setText(R.string.open_source_licenses_activity_title);

        /////////////////////LICENSES
        licensesView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The license entries come from the R.xml.licenses resource, which LegalLicensesAdapter
        // reads.
        licensesView.setAdapter(new LegalLicensesAdapter(this, R.xml.licenses));
        licensesView.addItemDecoration(new DividerDecoration(this, R.drawable.shared_divider));
    }

    public final void bindViews() {
        licensesView = findViewById(R.id.licenses);
        toolbar = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);
    }
}
