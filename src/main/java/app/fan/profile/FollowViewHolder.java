/*
 * Binds one follow row for a band or a fan: image, name, location, a follow button or a you label,
 * an optional new badge and a divider. Each bind stores the row's ID in a view tag and clears the
 * other kind of tag. onClick reads those tags to call openFanProfile or openSolroLor, and onEvent
 * routes bus events through the same click.
 */
package app.fan.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.fan.model.SimpleFollowableFan;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.BadgeView;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.fan.data.BandFollow;
import com.mivevex.fanapp.fan.data.FanFollow;

import app.events.EventBus;
import app.events.ItemHolder;
import app.auth.LoginController;
import services.AppServices;

public class FollowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemHolder {

    /**
     * When false the badge stays hidden in bindFan; bands never show it.
     */
    private final boolean allowBadge;

    public FollowViewHolder(View itemView, boolean allowBadge) {
        super(itemView);
        this.allowBadge = allowBadge;
        // Badge color and text are set once here and binds only toggle visibility; layouts without
        // a badge view skip both.
        BadgeView badge = itemView.findViewById(R.id.item_badge);
        if (badge != null) {
            badge.setBadge(ContextCompat.getColor(itemView.getContext(), R.color.badgeNewBG), itemView.getResources().getString(R.string.util_badge_new));
        }
        itemView.setOnClickListener(this);
    }

    @Override
    public void onEvent(EventBus bus) {
        itemView.performClick();
    }

    public void bindBand(Context context, BandFollow band, boolean drawDivider, boolean isNew) {
        itemView.setTag(R.id.item_tag_band_id, band.getID());
        // Clearing the fan tag matters because holders are reused: onClick checks the fan tag
        // first and would otherwise act on a stale fan.
        itemView.setTag(R.id.item_tag_fan_id, null);
        long id = band.getImageID() != null ? band.getImageID().id : 0;
        // The image id is passed only when isNew is true, otherwise 0L.
        Image.loadBandImageInto(itemView.findViewById(R.id.item_bio_image), isNew ? id : 0L);
        TextView name = itemView.findViewById(R.id.name);
        name.setText(band.getName());
        TextView location = itemView.findViewById(R.id.location);
        if (TextUtils.isEmpty(band.getLocation())) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(band.getLocation());
        }
        FollowButton followButton = itemView.findViewById(R.id.follow_button);
        // drawDivider also drives unfollow confirmation and, below, hides the divider: true means
        // no divider.
        followButton.setShouldConfirmUnfollow(drawDivider);
        View thatsYouLabel = itemView.findViewById(R.id.thats_you_label);
        // Own band, meaning logged in with current band info whose ID matches, shows the you label
        // instead of a follow button.
        if (LoginController.isLoggedIn() && AppServices.getCurrentBandInfo().getBandInfo() != null &&
                band.getID() == AppServices.getCurrentBandInfo().getBandInfo().getID()) {
            followButton.setVisibility(View.GONE);
            thatsYouLabel.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            thatsYouLabel.setVisibility(View.GONE);
            followButton.setFollowable(new SimpleFollowableBand(band.getID(), band.getName()));
        }
        BadgeView view = itemView.findViewById(R.id.item_badge);
        if (view != null) {
            // never for bands
            view.setVisibility(View.GONE);
        }
        View divider = itemView.findViewById(R.id.divider);
        if (divider != null) {
            divider.setVisibility(drawDivider ? View.GONE : View.VISIBLE);
        }
    }

    public void bindFan(Context context, FanFollow fan, boolean drawDivider, boolean isNew, boolean useCircleNewMark) {
        itemView.setTag(R.id.item_tag_band_id, null);
        itemView.setTag(R.id.item_tag_fan_id, fan.getID());
        long id = fan.getImageID() != null ? fan.getImageID().id : 0;
        Image.loadFanImageInto(itemView.findViewById(R.id.item_bio_image), useCircleNewMark ? id : 0L);
        TextView name = itemView.findViewById(R.id.name);
        // Falls back to the username when the display name is empty, and the follow button gets
        // the same text.
        String fanName = TextUtils.isEmpty(fan.getName()) ? fan.getUsername() : fan.getName();
        name.setText(fanName);
        TextView location = itemView.findViewById(R.id.location);
        if (TextUtils.isEmpty(fan.getLocation())) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(fan.getLocation());
        }
        FollowButton followButton = itemView.findViewById(R.id.follow_button);
        followButton.setShouldConfirmUnfollow(drawDivider);
        View thatsYouLabel = itemView.findViewById(R.id.thats_you_label);
        // Own profile shows the you label instead of a follow button.
        if (LoginController.isLoggedIn() && fan.getID() == AppServices.getCurrentFan().getFanId()) {
            followButton.setVisibility(View.GONE);
            thatsYouLabel.setVisibility(View.VISIBLE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            thatsYouLabel.setVisibility(View.GONE);
            followButton.setFollowable(new SimpleFollowableFan(fan.getID(), fanName));
        }
        BadgeView view = itemView.findViewById(R.id.item_badge);
        if (view != null) {
            // The badge needs all three: allowed for this holder, drawDivider true and isNew true.
            boolean visible = allowBadge && drawDivider && isNew;
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        View divider = itemView.findViewById(R.id.divider);
        if (divider != null) {
            divider.setVisibility(drawDivider ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binds nothing here; NoFollowersHolder overrides it and calls this first.
     */
    public void bindEmpty(Context context, boolean drawDivider, boolean isNew) {
    }

    @Override
    public void onClick(View view) {
        // The fan tag is checked first; each bind sets only one of the two tags, so at most one
        // branch runs and a row with neither does nothing.
        Object fanID = view.getTag(R.id.item_tag_fan_id);
        if (fanID != null) {
            FanApp.getInstance().openFanProfile((Long) fanID);
            return;
        }
        Object bandID = view.getTag(R.id.item_tag_band_id);
        if (bandID != null) {
            FanApp.getInstance().openSolroLor((Long) bandID);
        }
    }
}
