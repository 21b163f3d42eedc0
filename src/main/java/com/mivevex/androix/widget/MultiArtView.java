/*
 * Shows playlist artwork as a mosaic of four or five image slices, with the count chosen by an XML
 * attribute. setSliceIds stores the ids and picks a fill pattern by how many there are, repeating
 * ids so every visible slice gets an image. For more than one id, the loads go through a
 * SliceLoadTracker that holds each image until all expected slices report, then sets them
 * together. A single id loads each slice directly.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;


import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.shared.util.BCLog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.util.ArrayList;
import java.util.List;

public class MultiArtView extends ConstraintLayout {

    // Holds loaded images back until every slice is ready, then shows them all at once
    public class SliceLoadTracker implements Artwork.DeferredLoadIntoPlaylistSliceListener {

        /**
         * 4 or 5, read from fourSliceMode when the tracker is created. Each deferred pattern
         * issues exactly this many loads, so images appear only after every one has reported.
         */
        public final int expectedCount;
        public int loadedCount;
        public List<Pair<ImageView, GlideDrawable>> loadedImages;

        public SliceLoadTracker() {
            expectedCount = (fourSliceMode) ? 4 : 5;
            loadedCount = 0;
            loadedImages = new ArrayList<>();
        }

        @Override
        public void onImageReady(ImageView imageView, GlideDrawable image) {
            loadedCount++;
            loadedImages.add(new Pair<>(imageView, image));
            // Counts calls, not distinct slices or ids, so each repeated id counts once per slice.
            // If any load never reports, the tracker sets no slice at all.
            if (loadedCount == expectedCount) {
                for (Pair<ImageView, GlideDrawable> imageAndView : loadedImages) {
                    imageAndView.first.setImageDrawable((Drawable) imageAndView.second);
                }
            }
        }
    }

    public final ImageView slice1;
    public final ImageView slice2;
    public final ImageView slice3;
    public final ImageView slice4;
    public final ImageView slice5;
    /**
     * True when the slice count is 4. The fifth slice is then hidden and never loaded.
     */
    public boolean fourSliceMode;
    /**
     * A copy of the ids from the last setSliceIds call, read by getSliceId.
     */
    public List<Long> sliceIds;

    public MultiArtView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiArtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // check slice count in declared attrs
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiArtViewAttrs, defStyleAttr, 0);
        // Attribute index 0 gives the slice count, defaulting to 4. Values such as 3 or 6 are
        // logged and replaced by 4.
        int slices = a.getInteger(0, 4);
        a.recycle();
        // default slices to 4
        if (slices < 4 || slices > 5) {
            BCLog.uiLog.warn("MultiArtView provided invalid slice count: " + slices);
            slices = 4;
        }
        // update the view for this count
        setSliceCount(slices);

        // The layout must provide all five slice ids; slice5 is looked up even in four-slice mode.
        View.inflate(context, R.layout.multi_art_view, this);
        slice1 = findViewById(R.id.slice_1);
        slice2 = findViewById(R.id.slice_2);
        slice3 = findViewById(R.id.slice_3);
        slice4 = findViewById(R.id.slice_4);
        slice5 = findViewById(R.id.slice_5);
        sliceIds = new ArrayList<>();
    }


    public void setSliceIds(List<Long> ids) {

        sliceIds.clear();
        sliceIds.addAll(ids);

        // the 5th slice is not shown in 4 slice mode
        if (fourSliceMode) {
            slice5.setVisibility(GONE);
        }

        // handle all possible combinations we could be passed
        if (ids.size() == 1) {
            loadSingleSlice();
        } else if (ids.size() == 2) {
            loadTwoSlices();
        } else if (ids.size() == 3) {
            loadThreeSlices();
        } else if (ids.size() == 4 && !fourSliceMode) {
            loadFourSlices();
        } else {
            loadFiveSlices();
        }
    }

    /**
     * Any count other than 4 selects five-slice mode. Only the flag changes here, with no
     * visibility change or reload.
     */
    public void setSliceCount(int count) {
        if (count == 4) {
            fourSliceMode = true;
        } else {
            fourSliceMode = false;
        }
    }

    public final void loadFiveSlices() {
        SliceLoadTracker tracker = new SliceLoadTracker();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getSliceId(0), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getSliceId(1), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getSliceId(2), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getSliceId(3), tracker);
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getSliceId(4), tracker);
        }
    }

    /**
     * Alternates the two ids, so slices 1 to 5 get ids 0, 1, 0, 1 and, in five-slice mode, 0.
     */
    public final void loadTwoSlices() {
        SliceLoadTracker tracker = new SliceLoadTracker();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getSliceId(0), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getSliceId(1), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getSliceId(0), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getSliceId(1), tracker);
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getSliceId(0), tracker);
        }
    }

    /**
     * Only reached in five-slice mode, so the fifth slice repeats the first id.
     */
    public final void loadFourSlices() {
        SliceLoadTracker tracker = new SliceLoadTracker();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getSliceId(0), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getSliceId(1), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getSliceId(2), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getSliceId(3), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice5, getSliceId(0), tracker);
    }

    /**
     * Loads without a tracker, so each slice shows as soon as it loads. Slices 2 to 5 get id 0L.
     */
    public final void loadSingleSlice() {
        Artwork.loadIntoPlaylistSlice(slice1, getSliceId(0));
        Artwork.loadIntoPlaylistSlice(slice2, 0L);
        Artwork.loadIntoPlaylistSlice(slice3, 0L);
        Artwork.loadIntoPlaylistSlice(slice4, 0L);
        if (!fourSliceMode) {
            Artwork.loadIntoPlaylistSlice(slice5, 0L);
        }
    }

    /**
     * Four-slice mode fills slices 1 to 4 with ids 0, 1, 2, 0. Five-slice mode fills all five with
     * ids 0, 1, 2, 1, 0.
     */
    public final void loadThreeSlices() {
        SliceLoadTracker tracker = new SliceLoadTracker();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getSliceId(0), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getSliceId(1), tracker);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getSliceId(2), tracker);
        if (fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice4, getSliceId(0), tracker);
        }
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice4, getSliceId(1), tracker);
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getSliceId(0), tracker);
        }
    }

    /**
     * Returns 0L for a position past the end of sliceIds.
     */
    public final long getSliceId(int slice) {
        if (sliceIds.size() > slice) {
            return sliceIds.get(slice);
        }

        return 0L;
    }

}
