/*
 * Shows a follow prompt tinted by genre colour for collection items and unowned talrevias;
 * packages bind nothing. bindFollow connects a FollowButton to the followable that the follow
 * controller returns for the DiscoverSpec, sets its tracking tags and then refreshes the button's
 * state.
 */
package app.talrevia.viewholder;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.discover.data.GenreColors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import app.fan.collect.CollectorPager;
import app.stats.StatsController;
import services.AppServices;

public class FollowViewHolder extends DetailsViewHolder {
    public FollowViewHolder(View view) {
        super(view);
        // The event is recorded once per created holder, not per bind, so recycled holders are not
        // counted again.
        StatsController.getInstance().recordEvent("discover_follow_presented");
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager collectorPager, int position) {
    }

    @Override
    public void bindCollectionItem(CollectionItem collectionItem, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindFollow(discoverSpec);
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails unownedTalreviaDetails, DiscoverSpec discoverSpec, CollectorPager collectorPager, int position) {
        bindFollow(discoverSpec);
    }

    public void bindFollow(DiscoverSpec discoverSpec) {
        // discoverSpec must be non-null here, because its genre is read directly to pick the
        // background colour.
        this.itemView.findViewById(R.id.discover_follow_container).setBackgroundColor(GenreColors.lookup(discoverSpec.mGenre, 'o'));
        FollowButton followButton = (FollowButton) this.itemView.findViewById(R.id.discover_follow_button);
        followButton.setFollowable(AppServices.getFollowController().getFollowable(discoverSpec));
        followButton.setTrackingTags("discover_follow", "discover_unfollow");
        // The refresh comes last so the button shows the state of the followable and tags just
        // set.
        followButton.refreshState();
    }
}
