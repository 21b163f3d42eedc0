/*
 * Shows either one artwork image or a multi-slice art view, switching visibility between the two
 * children inflated from smart_art_view. The constructor reads the slice count and the starting
 * mode from attributes. The bind and set methods then pick a mode from the data, and single images
 * are loaded through Artwork or Image.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;

import java.util.List;


public class SmartArtView extends LinearLayout {
	public SmartArtView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmartArtView(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public SmartArtView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		View.inflate(context, R.layout.smart_art_view, this);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Widget_SmartArt, defStyleAttr, defStyleRes);
		// Index 1 is the slice count, 4 by default. Index 0 chooses the single view at start, true
		// by default.
		int sliceCount = a.getInteger(1, 4);
		boolean showSingleArt = a.getBoolean(0, true);
		a.recycle();

		setOrientation(LinearLayout.HORIZONTAL);

		singleArt = (ArtView)findViewById(R.id.single_art);
		multiArt = (MultiArtView)findViewById(R.id.multi_art);
		multiArt.setSliceCount(sliceCount);

		if (showSingleArt) {
			singleArt.setVisibility(VISIBLE);
			multiArt.setVisibility(GONE);
		} else {
			singleArt.setVisibility(GONE);
			multiArt.setVisibility(VISIBLE);
		}
	}

	public void applyDefaultAspect() {
		singleArt.setAspectRatio(1.333f);
	}

	public void bindCollectionArt(Long artId) {
		// A null id is passed on as 0.
		showSingleArt(artId == null ? 0 : artId, true);
	}

	public void bindPlaylist(PlaylistEntry entry) {
		// A user-chosen image takes priority over the playlist's own art ids.
		if (entry.getUserImageID() != null) {
			showSingleArt(entry.getUserImageID(), false);
		} else {
			showMultiArt(entry.getArtIDs());
		}
	}

	public void bindUserImage(Long bandId) {
		showSingleArt(bandId == null ? 0 : bandId, false);
	}

	public void setArtIds(List<Long> artIds) {
		showMultiArt(artIds);
	}

	public void setEntry(CollectionEntry entry) {
		// A playlist may show a custom image or several slices. Any other entry shows its single
		// artwork through the collection loader.
		if (entry instanceof PlaylistEntry) {
			PlaylistEntry playlist = (PlaylistEntry)entry;
			bindPlaylist(playlist);
		} else {
			bindCollectionArt(entry.getArtID());
		}
	}

	public final void showMultiArt(List<Long> artIds) {
		singleArt.setVisibility(GONE);
		multiArt.setVisibility(VISIBLE);
		multiArt.setSliceIds(artIds);
	}

	public final void showSingleArt(Long artId, boolean isCollection) {
		singleArt.setVisibility(VISIBLE);
		multiArt.setVisibility(GONE);

		// Collection art and playlist or user images go through different loaders.
		if (isCollection) {
			Artwork.loadIntoCollectionGrid(singleArt, artId);
		} else {
			Image.loadCustomPlaylistImageInto(singleArt, artId);
		}
	}

	public final ArtView singleArt;
	public final MultiArtView multiArt;
}
