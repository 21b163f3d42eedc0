/*
 * Shows one collection item in a feed-style row: artwork plus, for a streamable item in expanded
 * state, an inline track player. bind stores the item that updatePlayer later reads, so
 * updatePlayer must run only after bind; it asks the global PlayerController whether this item is
 * the one playing. When the event bus grants its key, onEvent clicks either the art or the player.
 */
package app.fan.profile;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.home.widget.FeedPlayerView;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.Objects;

import services.AppServices;
import app.events.EventBus;
import app.events.ItemHolder;

public class TalreviaItemHolder extends RecyclerView.ViewHolder implements ItemHolder {

    public final ImageView artView;
    public final FeedPlayerView playerView;
    public final View container;
    /**
     * Set by bind and read by updatePlayer; null until the first bind.
     */
    public FanCollectionItem item;
    public boolean expanded;

    public TalreviaItemHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.talrevia_container);
        artView = itemView.findViewById(R.id.talrevia_art);
        playerView = itemView.findViewById(R.id.player);
    }

    @Override
    public void onEvent(EventBus event) {
        // Acts only when both views exist and tryAcquire grants this key with the given 15000
        // argument.
        if (artView != null && playerView != null && event.tryAcquire("fan_collection_talrevia_art", 15000)) {
            // 1 for image, continue for player
            int nextItem = event.nextIndex(2);
            // nextIndex(2) picks one of two slots: 1 clicks the art, any other value clicks the
            // player.
            if (nextItem == 1) {
                artView.performClick();
            } else {
                playerView.performClick();
            }
        }
    }

    public void bind(FanCollectionItem item, boolean expanded, View.OnClickListener listener) {
        this.item = item;
        // without a "why" comment, add top padding
        if (TextUtils.isEmpty(item.getWhy())) {
            // 10 dp is converted to pixels for the current screen density; left, right and bottom
            // padding are kept as they are.
            container.setPadding(container.getPaddingLeft(), (int) AppServices.getDisplayUtils().dpToPx(10.0F), container.getPaddingRight(), container.getPaddingBottom());
        } else {
            // item sits directly below the comment
            container.setPadding(container.getPaddingLeft(), 0, container.getPaddingRight(), container.getPaddingBottom());
        }
        artView.setBackgroundResource(R.color.white);
        // A null art ID is passed to the loader as 0.
        long artID = item.getArtID() == null ? 0 : item.getArtID();
        Artwork.loadIntoFeedStory(artView, artID);
        if (item.isStreamable() && expanded) {
            // The player must be VISIBLE before updatePlayer runs, because updatePlayer returns
            // early while it is GONE.
            playerView.setVisibility(View.VISIBLE);
            updatePlayer(false);
            // The token is stored as a tag on the art view next to the shared listener; the else
            // branch clears both so a recycled row keeps neither.
            artView.setTag(R.id.item_tag_token, item.getToken().toString());
            artView.setOnClickListener(listener);
        } else {
            playerView.setVisibility(View.GONE);
            artView.setTag(R.id.item_tag_token, null);
            artView.setOnClickListener(null);
        }
    }

    /**
     * Update track player state.
     * @param play Start streaming the item or pause.
     */
    public void updatePlayer(boolean play) {
        if (playerView == null || playerView.getVisibility() == View.GONE) {
            return;
        }

        PlayerController player = PlayerController.getInstance();
        TrackInfo playerTrack = player.getCurrentTrack();
        // False when nothing is playing, which also guards the getFanProfileMetadata call below.
        boolean isFanProfile = playerTrack != null && playerTrack.isFanProfile();
        // streaming only if the player holds this item from a fan profile
        boolean playerStreaming = item.isStreamable() && isFanProfile
                && Objects.equals(item.getToken(), playerTrack.getFanProfileMetadata().getToken());
        // A null featured duration is passed as 0; playerStreaming tells the view whether the
        // player currently holds this item.
        playerView.setTrack(item.getFeaturedTrackTitle(), item.getFeaturedTrackDuration() == null ? 0 : item.getFeaturedTrackDuration(), item.isAlbum(), expanded, playerStreaming, play);
    }
}
