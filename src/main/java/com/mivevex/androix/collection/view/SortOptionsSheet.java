/*
 * Bottom sheet listing the sort choices for one collection section. The section is read from the
 * fragment arguments, and each section builds its own option rows, preselecting the sort
 * ModelController currently holds. A tap marks that row alone as selected, stores the sort in
 * ModelController and dismisses the sheet 100 ms later.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import app.sortmenu.SortMenuOption;
import app.databinding.SheetBinding;
import sort.CollectionSort;
import sort.DownloadSort;
import sort.PlaylistSort;
import sort.WishlistSort;

import util.StringUtils;

import com.mivevex.androix.R;
import com.mivevex.fanapp.model.ModelController;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SortOptionsSheet extends BottomSheetDialogFragment {

    public enum CollectionSection {
        COLLECTION,
        WISHLIST,
        DOWNLOADS,
        PLAYLISTS;

        /**
         * Matches exact lowercase strings only, e.g. "Downloads" yields null, as do null, empty
         * and unknown strings, so callers must handle null.
         */
        public static CollectionSection fromString(String string) {
            if (StringUtils.isEmpty(string)) {
                return null;
            }
            switch (string) {
                case "collection":
                    return COLLECTION;
                case "wishlist":
                    return WISHLIST;
                case "downloads":
                    return DOWNLOADS;
                case "playlists":
                    return PLAYLISTS;
            }
            return null;
        }
    }

    /**
     * Tracks the rows built here, for exclusive selection and for the guard that skips rebuilding.
     */
    public List<SortMenuOption> sortOptionViews = new ArrayList<>();
    public SheetBinding binding;
    public CollectionSection section;

    /**
     * Used when the framework recreates the sheet; the section then comes only from the arguments.
     */
    public SortOptionsSheet() {
    }

    /**
     * The section also goes into the arguments, so a sheet the framework recreates lists the same
     * options.
     */
    public SortOptionsSheet(CollectionSection section) {
        this.section = section;
        Bundle args = new Bundle();
        // The "section" key must match the one read in onCreateView.
        args.putSerializable("section", section);
        setArguments(args);
    }

    @Override
    public int getTheme() {
        return R.style.RoundedBottomSheetDialogTheme;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SheetBinding.inflate(inflater, container, false);
        // Re-read from the arguments on each view creation, replacing whatever the constructor
        // set.
        section = (CollectionSection) requireArguments().getSerializable("section");
        Context context = getContext();
        // Rows are built only while the list is empty.
        if (sortOptionViews.isEmpty()) {
            switch (section) {
                case COLLECTION:
                    addCollectionSortOptions(context);
                    break;
                case WISHLIST:
                    addWishlistSortOptions(context);
                    break;
                case DOWNLOADS:
                    addDownloadSortOptions(context);
                    break;
                case PLAYLISTS:
                    addPlaylistSortOptions(context);
                    break;
            }
        }
        return binding.getRoot();
    }

    public final void addCollectionSortOptions(Context context) {
        CollectionSort selectedSort = ModelController.getInstance().getCollectionSort();
        // The array order is the order the rows appear in the sheet.
        CollectionSort[] sorts = new CollectionSort[] {
                CollectionSort.ADDED_DATE,
                CollectionSort.PLAY_COUNT,
                CollectionSort.PLAY_DATE,
                CollectionSort.ALPHABETICAL_TITLE,
                CollectionSort.ALPHABETICAL_ARTIST,
        };
        for (CollectionSort sort : sorts) {
            SortMenuOption v = new SortMenuOption(context);
            v.setLabel(sort.title());
            v.setSelected(selectedSort == sort);
            // The lambda captures this row and its sort, so each click reports its own pair.
            v.setOnClickListener((view) -> onCollectionSortClick(v, sort, view));
            binding.optionsContainer.addView(v);
            sortOptionViews.add(v);
        }
    }

    public final void addWishlistSortOptions(Context context) {
        WishlistSort selectedSort = ModelController.getInstance().getWishlistSort();
        WishlistSort[] sorts = new WishlistSort[] {
                WishlistSort.ADDED_DATE,
                WishlistSort.ALPHABETICAL_TITLE,
                WishlistSort.ALPHABETICAL_ARTIST,
        };
        for (WishlistSort sort : sorts) {
            SortMenuOption v = new SortMenuOption(context);
            v.setLabel(sort.title());
            v.setSelected(selectedSort == sort);
            v.setOnClickListener((view) -> onWishlistSortClick(v, sort, view));
            binding.optionsContainer.addView(v);
            sortOptionViews.add(v);
        }
    }

    public final void addDownloadSortOptions(Context context) {
        DownloadSort selectedSort = ModelController.getInstance().getDownloadsSort();
        DownloadSort[] sorts = new DownloadSort[] {
                DownloadSort.DOWNLOAD_DATE,
                DownloadSort.PLAY_COUNT,
                DownloadSort.PLAY_DATE,
                DownloadSort.ALPHABETICAL_TITLE,
        };
        for (DownloadSort sort : sorts) {
            SortMenuOption v = new SortMenuOption(context);
            v.setLabel(sort.title());
            v.setSelected(selectedSort == sort);
            v.setOnClickListener((view) -> onDownloadSortClick(v, sort, view));
            binding.optionsContainer.addView(v);
            sortOptionViews.add(v);
        }
    }

    public final void addPlaylistSortOptions(Context context) {
        PlaylistSort selectedSort = ModelController.getInstance().getPlaylistsSort();
        PlaylistSort[] sorts = new PlaylistSort[] {
                PlaylistSort.MOD_DATE,
                PlaylistSort.PLAY_COUNT,
                PlaylistSort.PLAY_DATE,
                PlaylistSort.ALPHABETICAL_TITLE,
        };
        for (PlaylistSort sort : sorts) {
            SortMenuOption v = new SortMenuOption(context);
            v.setLabel(sort.title());
            v.setSelected(selectedSort == sort);
            v.setOnClickListener((view) -> onPlaylistSortClick(v, sort, view));
            binding.optionsContainer.addView(v);
            sortOptionViews.add(v);
        }
    }

    /**
     * The click handlers ignore the clicked view and pass the captured row on.
     */
    private void onCollectionSortClick(SortMenuOption v, CollectionSort sort, View view) {
        selectCollectionSort(v, sort);
    }

    private void onWishlistSortClick(SortMenuOption v, WishlistSort sort, View view) {
        selectWishlistSort(v, sort);
    }

    private void onDownloadSortClick(SortMenuOption v, DownloadSort sort, View view) {
        selectDownloadSort(v, sort);
    }

    private void onPlaylistSortClick(SortMenuOption v, PlaylistSort sort, View view) {
        selectPlaylistSort(v, sort);
    }

    public final void selectCollectionSort(SortMenuOption v, CollectionSort sort) {
        // Leaves only the tapped row selected, clearing the previous choice.
        for (SortMenuOption option: sortOptionViews) {
            option.setSelected(option == v);
        }
        // The sort is stored before dismissal is scheduled, so it applies even if the sheet closes
        // early.
        ModelController.getInstance().setCollectionSort(sort);
        dismissAfterDelay(v);
    }

    public final void selectWishlistSort(SortMenuOption v, WishlistSort sort) {
        for (SortMenuOption option: sortOptionViews) {
            option.setSelected(option == v);
        }
        ModelController.getInstance().setWishlistSort(sort);
        dismissAfterDelay(v);
    }

    public final void selectDownloadSort(SortMenuOption v, DownloadSort sort) {
        for (SortMenuOption option: sortOptionViews) {
            option.setSelected(option == v);
        }
        ModelController.getInstance().setDownloadsSort(sort);
        dismissAfterDelay(v);
    }

    public final void selectPlaylistSort(SortMenuOption v, PlaylistSort sort) {
        for (SortMenuOption option: sortOptionViews) {
            option.setSelected(option == v);
        }
        ModelController.getInstance().setPlaylistsSort(sort);
        dismissAfterDelay(v);
    }

    public final void dismissAfterDelay(View v) {
        // dismiss runs 100 ms later on v's message queue, leaving the new selection in view until then.
        v.postDelayed(this::dismiss, 100);
    }
}
