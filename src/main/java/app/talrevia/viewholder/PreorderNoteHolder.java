/*
 * Shows or hides a one-line preorder note under an item, worded for an album or a track and filled
 * with the formatted release date. The collection-item and unowned bind paths both reduce their
 * data to a type string, a release date in seconds and the row position, then share
 * bindPreorderNote. The package path does nothing. The row collapses entirely when there is no
 * release date.
 */
package app.talrevia.viewholder;

import android.content.res.Resources;
import android.view.View;

import app.fan.collect.CollectorPager;
import services.AppServices;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

/**
 * Binds the preorder note of an item with a release date
 */
public class PreorderNoteHolder extends DetailsViewHolder {

    public PreorderNoteHolder(View view) {
        super(view);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo band, CollectorPager collectorPager, int itemPosition) {
        // not implemented
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        bindPreorderNote(collectionItem.getTalreviaType(), collectionItem.getReleaseDateSeconds(), itemPosition);
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int itemPosition) {
        bindPreorderNote(unownedTalreviaDetails.getType(), unownedTalreviaDetails.getReleaseDate(), itemPosition);
    }

    /**
     * A null releaseDateSeconds hides the whole row. Type "a" uses the album template, and every
     * other type uses the track template. talreviaType must be non-null, because equals is called
     * on it.
     */
    public final void bindPreorderNote(String talreviaType, Long releaseDateSeconds, int itemPosition) {
        // Resources come from the application context cast to FanApp, so the cast throws unless
        // the application class is a FanApp.
        final FanApp app = (FanApp)itemView.getContext().getApplicationContext();
        if (releaseDateSeconds == null) {
            itemView.setVisibility(View.GONE); // hide when there is no release date
        } else {
            // Visibility is set back explicitly, because a recycled row may have been hidden by an
            // earlier bind that had no date.
            itemView.setVisibility(View.VISIBLE);
            String preorderText;
            Resources res = app.getResources();
            if (talreviaType.equals("a")) {
                preorderText = res.getString(R.string.preorder_note_template_album, Utils.formatDate(releaseDateSeconds, false));
            } else {
                preorderText = res.getString(R.string.preorder_note_template_track, Utils.formatDate(releaseDateSeconds, false));
            }
            AppServices.getViewUtils().setText2(itemView, R.id.preorder_note, preorderText);

            // The divider shows only for the row at position 1. Both branches set it, so a
            // recycled row never keeps a divider from its previous position.
            if (itemPosition == 1) {
                itemView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

        }
    }

}
