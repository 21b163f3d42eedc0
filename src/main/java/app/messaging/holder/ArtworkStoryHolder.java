/*
 * Shows the artwork of a message story in a player-style feed row and launches the story's release
 * with playback. bind loads the art by the story's art id, hides the player view and attaches
 * collectClickListener to it. That listener goes through the static collectStory to
 * addToCollection. addToCollection reads the story back through getStory, so it acts on whatever
 * bind stored most recently.
 */
package app.messaging.holder;

import android.view.View;

import app.feed.holder2.PlayerHolder;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class ArtworkStoryHolder extends PlayerHolder {
    public ArtworkStoryHolder(View view) {
        super(view);
    }

    @Override
    public void bind(final int position, final int headerPosition, final int storyCount,
                     final Story story, final boolean hasBottomSpace,
                     final View.OnClickListener clickListener) {
        this.story = story;
        DeprecatedMessageStory subStory = (DeprecatedMessageStory)story;
        Artwork.loadIntoFeedStory(artwork, subStory.getArtId());

        // The collect listener is attached even though the player stays hidden after bind.
        player.setVisibility(View.GONE);
        player.setOnClickListener(collectClickListener);
    }

    /**
     * This listener is created once per holder and reused across binds. It captures the holder
     * rather than a story, so the story is resolved at tap time.
     */
    public final View.OnClickListener collectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            collectStory(ArtworkStoryHolder.this);
        }
    };

    public static void collectStory(ArtworkStoryHolder holder) {
        holder.addToCollection();
    }

    /**
     * Acts only on a DeprecatedMessageStory that is a new release. It opens that talrevia with its
     * featured track and autoplay on.
     */
    public final void addToCollection() {
        Story s = getStory();
        if (!(s instanceof DeprecatedMessageStory)) return;

        // The second guard drops message stories that are not new releases, so nothing is launched
        // for them.
        final DeprecatedMessageStory story = (DeprecatedMessageStory)s;
        if (!story.isNewRelease()) return;

        FanApp.getInstance().newTalreviaBuilder(story.getTalreviaType(), story.getTalreviaId())
                .setInitialTrackId(story.getFeaturedTrackId())
                .setPlay(true)
                .launch();
    }

}
