/*
 * Shows a band's image, name and location, a follow button, a button that opens the band, and a
 * strip of release art built from band details fetched over the network. setBand fills the fixed
 * views and starts a discography load unless the same band id is bound again. setCurrentTalrevia
 * reloads when the current release or the marking changes. Each fetched answer is checked against
 * the band on screen before the strip is rebuilt. onFinishInflate must run before the setters,
 * because they use the child views it looks up.
 */
package com.mivevex.androix.band.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.DiscographyItem;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;
import services.AppServices;

/**
 * The band block under an item's details: image, name, location, a follow button, a link to the
 * band page and a strip of the band's other releases. Tapping the release being shown calls the
 * OnClickedOwnTalreviaHandler instead of opening it again.
 */
public class BandPreviewView extends LinearLayout {
    public static final BCLog LOG = BCLog.uiLog;

    public interface OnClickedOwnTalreviaHandler {
        void onClickedOwnTalrevia();
    }

    public ImageView bandImage;
    public TextView nameView;
    public TextView locationView;
    public FollowButton followButton;
    public View viewArtistButton;
    public ViewGroup discographyStrip;

    public BandInfo band;
    /**
     * Together with currentTalreviaId, identifies the release being shown; a strip item matching
     * both is treated as current.
     */
    public String currentTalreviaType;
    public long currentTalreviaId;
    public OnClickedOwnTalreviaHandler ownTalreviaHandler;
    public String viewArtistEventName;
    /**
     * When true, the current release's art is drawn at half opacity.
     */
    public boolean markCurrent;

    public BandPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        bandImage = findViewById(R.id.band_preview_image);
        nameView = findViewById(R.id.band_preview_name);
        locationView = findViewById(R.id.band_preview_location);
        followButton = findViewById(R.id.follow_button);
        viewArtistButton = findViewById(R.id.band_preview_view_artist);
        discographyStrip = findViewById(R.id.band_preview_discography);
        // Taps before any band is set are ignored; otherwise the optional stats event is recorded,
        // then the band is opened by id.
        viewArtistButton.setOnClickListener(v -> {
            if (band == null) {
                return;
            }
            if (viewArtistEventName != null) {
                StatsController.getInstance().recordEvent(viewArtistEventName);
            }
            FanApp.getInstance().openSolroLor(band.getID());
        });
    }

    public void setOnClickedOwnTalreviaHandler(OnClickedOwnTalreviaHandler handler) {
        ownTalreviaHandler = handler;
    }

    /**
     * @param markCurrent whether the strip dims the release being shown, to set it apart
     */
    public void setCurrentTalrevia(String talreviaType, long talreviaId, boolean markCurrent) {
        // Compared before assigning, so only a real change triggers a reload; Objects.equals also
        // copes with a null type.
        boolean changed = !Objects.equals(currentTalreviaType, talreviaType) || currentTalreviaId != talreviaId || this.markCurrent != markCurrent;
        currentTalreviaType = talreviaType;
        currentTalreviaId = talreviaId;
        this.markCurrent = markCurrent;
        // With no band yet, the strip is not reloaded here; the next setBand call loads it using
        // these values.
        if (changed && band != null) {
            loadDiscography(band.getID());
        }
    }

    public void setFollowEventNames(String followEvent, String unfollowEvent) {
        followButton.setTrackingTags(followEvent, unfollowEvent);
    }

    public void setViewArtistEventName(String eventName) {
        viewArtistEventName = eventName;
    }

    public void setBand(BandInfo band) {
        // Rebinding the same band keeps the strip already loaded.
        boolean sameBand = this.band != null && band != null && this.band.getID() == band.getID();
        // Assigned before the null check so a pending fetch for the old band sees the change and
        // drops its answer.
        this.band = band;
        if (band == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        nameView.setText(band.getName());
        locationView.setText(band.getLocation());
        // A null or empty location hides its row instead of leaving a blank line.
        locationView.setVisibility(band.getLocation() == null || band.getLocation().isEmpty() ? GONE : VISIBLE);
        // A band without a bio image is passed as id 0.
        Image.loadBandImageInto(bandImage, band.getBioImageID() == null ? 0L : band.getBioImageID().id);
        followButton.setFollowable(new SimpleFollowableBand(band.getID(), band.getName()));
        // Binding band 7 twice loads once; binding 7 then 8 clears the strip and fetches 8.
        if (!sameBand) {
            loadDiscography(band.getID());
        }
    }

    public final void loadDiscography(final long bandId) {
        // Cleared at once so the previous band's art isn't shown while the fetch runs.
        discographyStrip.removeAllViews();
        AppServices.getBandApi().fetchBand(bandId).onValue(new Promise.MainThreadValueCallback<BandFull>() {
            @Override
            public void acceptOnMain(BandFull details) {
                // A late answer for a band no longer shown is dropped.
                if (band != null && band.getID() == bandId) {
                    showDiscography(details);
                }
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String message, Throwable error) {
                // On failure the strip stays empty, since it was cleared before the fetch; its
                // visibility is left as it was.
                LOG.warn(error, "BandPreviewView: no discography for band", bandId, message);
            }
        });
    }

    public final void showDiscography(BandFull details) {
        // Cleared again because two loads for the same band may both answer, and each one rebuilds
        // the strip.
        discographyStrip.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.band_preview_art_size);
        int gap = getResources().getDimensionPixelSize(R.dimen.band_preview_art_gap);
        for (final DiscographyItem item : details.getDiscography()) {
            // Both type and id must match: an item with the current id but another type is not
            // current.
            final boolean current = item.getItemType().equals(currentTalreviaType) && item.getItemId() == currentTalreviaId;
            ImageView art = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = gap;
            art.setContentDescription(item.getTitle());
            // Half opacity only when the item is current and marking was asked for; every other
            // item is fully opaque.
            art.setAlpha(current && markCurrent ? 0.5f : 1f);
            Artwork.loadIntoDiscographyRow(art, item.getArtId() == null ? 0L : item.getArtId());
            // current is fixed when the strip is built; a later setCurrentTalrevia reaches clicks
            // once it rebuilds the strip.
            art.setOnClickListener(v -> {
                if (current) {
                    if (ownTalreviaHandler != null) {
                        ownTalreviaHandler.onClickedOwnTalrevia();
                    }
                } else {
                    // Other releases are opened by a key made of the type followed by the id,
                    // together with the item's band id.
                    FanApp.getInstance().openTalreviaByKey(item.getItemType() + item.getItemId(), item.getBandId());
                }
            });
            discographyStrip.addView(art, lp);
        }
        // An empty discography hides the whole strip.
        discographyStrip.setVisibility(discographyStrip.getChildCount() == 0 ? GONE : VISIBLE);
    }
}
