/*
 * Row of shuffle, search and sort buttons for one collection section, built from the view's XML
 * attribute or through setSortType. Inflating the layout sets the buttons' accessibility
 * descriptions, and the shuffle text reflects how many items the section holds. Click handlers are
 * attached afterwards with setOnClickListeners.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;


import com.mivevex.androix.R;
import com.mivevex.fanapp.model.ModelController;

public class PlayAllSortControls extends ConstraintLayout {

    public ImageView shuffleButton;
    public ImageView searchButton;
    public ImageView sortButton;

    public PlayAllSortControls(Context context) {
        this(context, null);
    }

    public PlayAllSortControls(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayAllSortControls(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PlayAllSortControls(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Reads the first attribute of collection_view_type. A missing or unrecognised value gives
        // a null section, so nothing is inflated and the buttons stay null until setSortType is
        // called.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.collection_view_type, defStyleAttr, 0);
        String sectionAttr = a.getString(0);
        a.recycle();
        SortOptionsSheet.CollectionSection section = SortOptionsSheet.CollectionSection.fromString(sectionAttr);
        if (section != null) {
            setSortType(context, section);
        }
    }

    public void setSortType(Context context, SortOptionsSheet.CollectionSection section) {
        // Clearing first lets a repeated call replace the controls instead of stacking a second
        // copy.
        removeAllViews();
        View indicator = LayoutInflater.from(context).inflate(R.layout.play_all_sort_controls, this);
        shuffleButton = (ImageView) indicator.findViewById(R.id.shuffle);
        // The wishlist has no shuffle, so the button is hidden and its description emptied.
        if (section == SortOptionsSheet.CollectionSection.WISHLIST) {
            shuffleButton.setVisibility(View.GONE);
            shuffleButton.setContentDescription("");
        } else {
            shuffleButton.setVisibility(View.VISIBLE);
            int count;
            // The count comes from the section's list in ModelController; COLLECTION, and any
            // other section, falls through to the collection entries.
            if (section == SortOptionsSheet.CollectionSection.DOWNLOADS) {
                count = ModelController.getInstance().getDefaultSortedDownloadedItems().size();
            } else if (section == SortOptionsSheet.CollectionSection.PLAYLISTS) {
                count = ModelController.getInstance().getDefaultSortedPlaylistKeys().size();
            } else {
                count = ModelController.getInstance().getCollectionEntries().size();
            }
            String contentDesc;
            // Zero and one use fixed strings; e.g. a count of 7 formats the multi string with 7.
            if (count == 0) {
                contentDesc = String.format(context.getString(R.string.collection_content_desc_shuffle_none));
            } else if (count == 1) {
                contentDesc = String.format(context.getString(R.string.collection_content_desc_shuffle_single));
            } else {
                contentDesc = String.format(context.getString(R.string.collection_content_desc_shuffle_multi), count);
            }
            shuffleButton.setContentDescription(contentDesc);
        }
        searchButton = (ImageView) indicator.findViewById(R.id.search);
        // The section is formatted through the enum's default toString, giving its name, such as
        // DOWNLOADS.
        searchButton.setContentDescription(String.format(context.getString(R.string.collection_content_desc_search), section));
        sortButton = (ImageView) indicator.findViewById(R.id.sort);
        sortButton.setContentDescription(String.format(context.getString(R.string.collection_content_desc_sort), section));
    }

    /**
     * Needs setSortType to have run first so the buttons exist; a null listener clears that
     * button's handler.
     */
    public void setOnClickListeners(@Nullable OnClickListener shuffleListener, @Nullable OnClickListener searchListener, @Nullable OnClickListener sortListener) {
        shuffleButton.setOnClickListener(shuffleListener);
        searchButton.setOnClickListener(searchListener);
        sortButton.setOnClickListener(sortListener);
    }

}
