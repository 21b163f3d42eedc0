/*
 * Opens the shared custom item editor for genres, creating a single GenreEditFragment on first
 * request and reusing it after that.
 */
package com.mivevex.androix.discover;

import com.mivevex.androix.R;

import app.discover.EditCustomActivity;
import app.discover.EditItemsFragment;
import app.discover.GenreEditFragment;

public class EditCustomGenresActivity extends EditCustomActivity {
    public GenreEditFragment genreFragment;

    @Override
    public EditItemsFragment getFragment() {
        // Created lazily and kept in the field, so repeated calls return the same fragment.
        if (genreFragment == null) {
            genreFragment = new GenreEditFragment();
        }
        return genreFragment;
    }

    @Override
    public int getTitleResId() {
        return R.string.edit_custom_genres_activity_label;
    }
}
