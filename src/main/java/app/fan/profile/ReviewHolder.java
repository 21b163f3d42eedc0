package app.fan.profile;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;

import app.stats.StatsController;
import services.AppServices;
import app.events.EventBus;
import app.events.ItemHolder;

/**
 * Show fan and their review of a collection item.
 */
public class ReviewHolder extends RecyclerView.ViewHolder implements ItemHolder {

    // allow the member to select text or open a link
    public final TextView justificationView;
    public final TextView favTrackView;
    public final ImageView imageView;
    public final TextView nameView;
    public final View container;

    public ReviewHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.review_container);
        imageView = itemView.findViewById(R.id.reviewer_image);
        nameView = itemView.findViewById(R.id.reviewer_name);
        justificationView = itemView.findViewById(R.id.review_justification);
        favTrackView = itemView.findViewById(R.id.review_fav_track);
    }

    @Override
    public void onEvent(EventBus event) {
        imageView.performClick();
    }

    /**
     * Display collector profile picture, name and the why comment they provided when the item was purchased.
     * @param collector Key metadata to show.
     */
    public void bind(TalreviaCollector collector) {
        Context context = itemView.getContext();
        // A null collector leaves the row showing whatever it was last bound to.
        if (collector == null) return;
        ReviewClickListener listener = new ReviewClickListener(collector);

        // use the logged-in fan's own image for their own review
        long imageID = collector.getFanId() == AppServices.getCurrentUser().getFanId() ?
                AppServices.getCurrentUser().getImageId() : collector.getImageId();
        Image.loadFanImageInto(imageView, imageID);
        // click image to open profile
        imageView.setOnClickListener(listener);
        nameView.setText(collector.getName());
        justificationView.setText(Utils.linkify(collector.getWhy(), false));
        // allow selection of text or links if present
        if (Utils.hasLinks(collector.getWhy())) {
            // Links need LinkMovementMethod to respond to taps. The card's click is removed so
            // that tapping a link does not also open the profile.
            justificationView.setMovementMethod(LinkMovementMethod.getInstance());
            container.setOnClickListener(null);
        } else {
            justificationView.setMovementMethod(null);
            // the whole card opens the profile
            container.setOnClickListener(listener);
        }

        // hide unless there is a favorite track title
        favTrackView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(collector.getFavTrackTitle())) {
            favTrackView.setText(context.getResources().getString(R.string.favorite_track_title_tmpl, collector.getFavTrackTitle()));
            favTrackView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the collector weakly. If it has been collected, a tap does nothing and is not
     * recorded.
     */
    public static class ReviewClickListener implements View.OnClickListener {
        // let collector be garbage collected
        public final WeakReference<TalreviaCollector> collectorRef;

        public ReviewClickListener(TalreviaCollector collector) {
            this.collectorRef = new WeakReference<>(collector);
        }

        @Override
        public void onClick(View view) {
            TalreviaCollector collector = collectorRef.get();
            if (collector == null) {
                return;
            }
            // The tap is recorded before the profile opens.
            StatsController.getInstance().recordEvent("supported_by_tap_fan_collection");
            FanApp.getInstance().openFanProfile(collector.getFanId());
        }
    }
}
