/*
 * Supplies the layout resource and the toolbar view ID that the shared search-tags base activity
 * asks for.
 */
package com.mivevex.androix.view;

import app.ui3.SearchTagsBaseActivity;

import com.mivevex.androix.R;

public class SearchTagsActivity extends SearchTagsBaseActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.searchtags_activity;
    }

    @Override
    public Integer getTagsTitleResId() {
        return R.id.toolbar;
    }
}
