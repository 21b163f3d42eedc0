/*
 * Shows a feed story's artwork with an inline player for its featured track. bind loads the
 * artwork and, when playback is allowed and the story is streamable, shows the player, tags the
 * artwork with the story token and wires the play listener. updatePlayer compares that token with
 * the current feed track in PlayerController to draw the playing state. onEvent lets an EventBus
 * click either the artwork or the player.
 */
package app.feed.holder2;

import android.view.View;
import android.widget.ImageView;

import com.mivevex.androix.R;
import com.mivevex.androix.home.widget.FeedPlayerView;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import java.util.Objects;

import app.events.EventBus;
import app.events.ItemHolder;

public class PlayerHolder extends StoryViewHolder implements ItemHolder {

  public Story story;
  public ImageView artwork;
  public FeedPlayerView player;

  public PlayerHolder(final View itemView) {
    super(itemView);
    artwork = itemView.findViewById(R.id.talrevia_art);
    Artwork.loadIntoFeedStory(artwork, 0L);
    player = itemView.findViewById(R.id.player);
  }

  @Override
  public void onEvent(EventBus bus) {
    if (artwork != null && player != null) {
      // Clicks happen only when the bus grants the "feed_talrevia_art_playback" key with the value
      // 15000; nextIndex(2) then picks the target, the artwork on 1 and the player otherwise.
      if (bus.tryAcquire("feed_talrevia_art_playback", 15000)) {
        if (bus.nextIndex(2) == 1) {
          artwork.performClick();
        } else {
          player.performClick();
        }
      }
    }
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener playListener) {
    this.story = story;

    TalreviaStory talreviaStory = (TalreviaStory)story;
    Artwork.loadIntoFeedStory(artwork, talreviaStory.getItemArtId());

    // Either condition hides the player; clearing the tag and listener keeps a recycled artwork
    // from acting for a previous story.
    if (!hasPlayer || !talreviaStory.isStreamable()) {
      player.setVisibility(View.GONE);

      artwork.setTag(R.id.item_tag_token, null);
      artwork.setOnClickListener(null);
    } else {
      player.setVisibility(View.VISIBLE);
      updatePlayer(false);

      // The token string is stored as a tag on the artwork, which is the view handed to
      // playListener when it is clicked.
      artwork.setTag(R.id.item_tag_token, story.getStoryToken().toString());
      artwork.setOnClickListener(playListener);
    }
  }

  public void updatePlayer(boolean animate) {
    // Returns early while the player is hidden, so calling this for a non-streamable story or with
    // playback off does nothing.
    if (player == null || player.getVisibility() == View.GONE) {
      return;
    }

    TalreviaStory talreviaStory = (TalreviaStory)story;
    TrackInfo trackInfo = PlayerController.getInstance().getCurrentTrack();
    // Playing is true only when a current track exists, came from the feed, and its feed
    // metadata's token string equals this story's token; Objects.equals also accepts a null token
    // on the metadata side.
    boolean playing = trackInfo != null && trackInfo.isFeed() && Objects.equals(story.getStoryToken().toString(), trackInfo.getFeedMetadata().getStoryToken());
    UnownedTalreviaTrack track = talreviaStory.getTrackInfo();
    // The album flag is whether the track has an album id.
    player.setTrack(track.getTitle(), track.getDuration(), track.getAlbumID() != null, talreviaStory.isFeaturedTrackCustom(), playing, animate);
  }
}
