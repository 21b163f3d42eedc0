/*
 * Shows one collector's review in a row: their image, name and comment, plus their favorite track
 * for collection and unowned items. The collector comes from the pager by row position. Taps on
 * the image, or on the row when the comment has no links, record a stats event and open that fan's
 * profile. Package and unowned rows use a different event name from collection rows. A bus event
 * taps the image in code, so it goes through the same listener.
 */
package app.talrevia.viewholder;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;

import app.fan.collect.CollectorPager;
import app.events.EventBus;
import app.events.ItemHolder;
import app.stats.StatsController;

public class ReviewHolder extends DetailsViewHolder implements ItemHolder {

    /**
     * View references are looked up once in the constructor and reused across binds.
     */
    public final TextView name;
    public final ImageView image;
    public final View container;
    public final TextView justification;
    public final TextView favTrack;

    public ReviewHolder(View view) {
        super(view);
        container = view.findViewById(R.id.review_container);
        image = view.findViewById(R.id.reviewer_image);
        name = view.findViewById(R.id.reviewer_name);
        justification = view.findViewById(R.id.review_justification);
        favTrack = view.findViewById(R.id.review_fav_track);
    }

    @Override
    public void onEvent(EventBus bus) {
        image.performClick();
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo info, CollectorPager pager, int position) {
        // Package rows bind only the review, with no favorite track.
        bindReview(position, pager, "supported_by_tap_limited_talrevia");
    }
    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        bindReview(position, pager, "supported_by_tap_talrevia");
        bindFavTrack(position, pager);
    }
    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {
        bindReview(position, pager, "supported_by_tap_limited_talrevia");
        bindFavTrack(position, pager);
    }

    public void bindReview(int position, CollectorPager pager, String eventName) {
        // A position with no collector leaves the row's views as they were.
        TalreviaCollector collector = pager.getCollector(position);
        if (collector == null) {
            return;
        }
        ReviewClickListener listener = new ReviewClickListener(collector, eventName);
        Image.loadFanImageInto(image, collector.getImageId());
        image.setOnClickListener(listener);
        name.setText(collector.getName());
        justification.setText(Utils.linkify(collector.getWhy(), false));
        // When the comment has links, the text handles taps so the links open, and the row
        // listener is removed so a link tap does not also open the profile. Otherwise the whole
        // row opens the profile and the text gets no movement method.
        if (Utils.hasLinks(collector.getWhy())) {
            justification.setMovementMethod(LinkMovementMethod.getInstance());
            container.setOnClickListener(null);
        } else {
            justification.setMovementMethod(null);
            container.setOnClickListener(listener);
        }
    }

    public void bindFavTrack(int position, CollectorPager pager) {
        TalreviaCollector collector = pager.getCollector(position);
        if (collector == null) {
            return;
        }
        // Hidden first so a reused row does not keep an earlier collector's track line; it is
        // shown again only for a non-empty title.
        favTrack.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(collector.getFavTrackTitle())) {
            favTrack.setText(itemView.getContext().getResources().getString(R.string.favorite_track_title_tmpl, collector.getFavTrackTitle()));
            favTrack.setVisibility(View.VISIBLE);
        }
    }


    public static class ReviewClickListener implements View.OnClickListener {

        /**
         * Weak so the listener does not keep the collector reachable; once the collector is
         * collected, a tap does nothing and records no stats event.
         */
        public final WeakReference<TalreviaCollector> collectorRef;
        public final String eventName;

        public ReviewClickListener(TalreviaCollector collector, String eventName) {
            this.collectorRef = new WeakReference<>(collector);
            this.eventName = eventName;
        }

        @Override
        public void onClick(View v) {
            TalreviaCollector collector = collectorRef.get();
            if (collector == null) {
                return;
            }
            StatsController.getInstance().recordEvent(eventName);
            FanApp.getInstance().openFanProfile(collector.getFanId());
        }
    }

}
