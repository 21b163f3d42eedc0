/*
 * Binds one suggested-fan card in a feed list. bind indents the card, makes the whole card open
 * the fan's profile and record a tap stat, loads banner, avatar and collection art, builds a
 * details text and wires the follow and dismiss buttons. Views are looked up on every bind, and
 * all of them except the name are null-checked, so layouts without them still bind. A dismiss
 * click reaches the adapter through a weak reference, and an event performs the same click as a
 * tap on the card.
 */
package app.feed.holder2;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.home.data.DeprecatedSuggestedFan;

import java.lang.ref.WeakReference;

import app.feed.FanSuggestionAdapter;
import fan.profile.FanFollowController;
import services.AppServices;
import app.stats.StatsController;
import app.events.ItemHolder;
import app.events.EventBus;

public class SuggestedFanViewHolder extends RecyclerView.ViewHolder implements ItemHolder {
    /**
     * Weak, so the holder does not keep the adapter reachable; once the adapter has been
     * collected, dismiss clicks do nothing.
     */
    public final WeakReference<FanSuggestionAdapter> listenerRef;

    public SuggestedFanViewHolder(View v, FanSuggestionAdapter listener) {
        super(v);
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onEvent(EventBus bus) {
        if (this.itemView == null) {
            return;
        }
        // Runs the click listener set in bind, which opens the profile exactly as a tap would.
        this.itemView.performClick();
    }

    public void bind(DeprecatedSuggestedFan fan, boolean indentSuggestion, final int indentPadding) {
        Resources res = this.itemView.getResources();
        ViewUtils utils = AppServices.getViewUtils();

        // Assumes the parent gives the item MarginLayoutParams; otherwise the cast throws.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)this.itemView.getLayoutParams();
        if (indentSuggestion) {
            // The dp-to-pixel result is truncated by the int cast. The else branch resets the
            // margin to 0 so a recycled, previously indented card does not stay indented.
            marginParams.leftMargin = (int)utils.dpToPx(indentPadding);
        }
        else {
            marginParams.leftMargin = 0;
        }
        this.itemView.setLayoutParams(marginParams);

        // Replaced on every bind, so the listener always captures the fan from the latest bind.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long id = fan.getFanId();
                StatsController.getInstance().recordEvent("feed_sf_tap");
                FanApp.getInstance().openFanProfileVia(id, true);
            }
        });

        ImageView bannerImage = this.itemView.findViewById(R.id.banner);
        if (bannerImage != null) {
            if (fan.getBannerImageId() > 0) {
                Image.loadBannerImageInto(bannerImage, fan.getBannerImageId(), false);
            }
            else {
                // A flat colour stands in when there is no banner id, and it also overwrites a
                // recycled image.
                bannerImage.setImageResource(R.color.shared_bc_grey_green);
            }
        }

        ImageView fanImage = this.itemView.findViewById(R.id.image);
        if (fanImage != null) {
            if (fan.getImageId() > 0) {
                Image.loadFanImageInto(fanImage, fan.getImageId());
            }
            else {
                // Clearing the drawable stops a recycled card from showing the previous fan's
                // avatar.
                fanImage.setImageDrawable(null);
            }
        }

        LinearLayout collectionArts = this.itemView.findViewById(R.id.collection_images);
        long[] collectionArtIds = fan.getCollectionImages();
        if (collectionArts != null) {
            // Stops at the smaller of the child count and the id count. For example, 4 children
            // and 2 ids load only the first two, and the rest keep their earlier images. Each
            // child is cast to ImageView.
            for (int i = 0, imageCount = collectionArts.getChildCount(), artCount = collectionArtIds.length; (i < imageCount) && (i < artCount); i++) {
                Artwork.loadIntoImageView((ImageView)collectionArts.getChildAt(i), collectionArtIds[i]);
            }
        }

        TextView name = this.itemView.findViewById(R.id.name);
        // Not null-checked, so every layout used here must contain a name view.
        name.setText(fan.getDisplayName());

        TextView details = this.itemView.findViewById(R.id.details);
        if (details != null) {
            int itemsInCommon = fan.getNumItemsInCommon();
            int followsInCommon = fan.getFollowsInCommon();
            String favoriteGenreName = fan.getFavoriteGenreName();

            // Made visible even when no parts are present and the text ends up empty.
            details.setVisibility(View.VISIBLE);

            String location = fan.getLocation();

            // Layout: location on its own line, then genre, items and follows joined by a
            // non-breaking " / ". For example, location present, no genre, items 2 and follows 1
            // gives location, newline, items text, separator, follows text.
            StringBuilder detailsText = new StringBuilder();

            // Counts the parts already on the second line, which decides whether a separator is
            // needed; the location is not counted because it ends with a newline.
            int bulletPoints = 0;
            if (!TextUtils.isEmpty(location)) {
                detailsText.append(location);
                detailsText.append("\n");
            }
            if (!TextUtils.isEmpty(favoriteGenreName)) {
                detailsText.append(favoriteGenreName);
                bulletPoints++;
            }

            // The in-common counts are shown only to a logged-in session.
            if (AppServices.getSession().isLoggedIn()) {
                if (itemsInCommon > 0) {
                    if (bulletPoints > 0) {
                        detailsText.append("\u00a0/\u00a0");
                    }
                    detailsText.append(res.getQuantityString(R.plurals.suggested_fan_items_in_common, itemsInCommon, itemsInCommon));
                    bulletPoints++;
                }
                if (followsInCommon > 0) {
                    if (bulletPoints > 0) {
                        detailsText.append("\u00a0/\u00a0");
                    }
                    // No increment after follows, because nothing is appended after it.
                    detailsText.append(res.getQuantityString(R.plurals.suggested_fan_follows_in_common, followsInCommon, followsInCommon));
                }
            }

            details.setText(detailsText);
        }

        final FollowButton followButton = this.itemView.findViewById(R.id.follow_button);
        if (followButton != null) {
            followButton.setFollowable(new FanFollowController.FanFollowTarget(fan.getFanId()));
            followButton.setTrackingTags("feed_sf_follow", null);
        }

        View dismiss = this.itemView.findViewById(R.id.dismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter may already have been collected, in which case the click is
                    // ignored.
                    FanSuggestionAdapter listener = listenerRef.get();
                    if (listener == null) {
                        return;
                    }
                    listener.dismissFan(fan);
                }
            });
        }
    }

}
