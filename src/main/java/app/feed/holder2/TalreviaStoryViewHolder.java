/*
 * Fills a feed card for a TalreviaStory with a title, an artist line and an action container. bind
 * stores the story and calls populate, which first copies the story into a TalreviaInfo and then
 * sets the texts and configures the container from that copy. The story must be a TalreviaStory
 * for the cast in createInfo and a PlayableStory for the TalreviaInfo constructor; otherwise
 * binding throws. onEvent forwards events to the action container only while it is not GONE.
 */
package app.feed.holder2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.TalreviaActionContainer;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.story.PlayableStory;
import com.mivevex.fanapp.home.data.story.PurchasableStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;
import com.mivevex.fanapp.player.data.TrackMetadata;

import app.feed2.StoryUtils;
import util.StringUtils;
import app.events.ItemHolder;
import app.events.EventBus;

public class TalreviaStoryViewHolder extends StoryViewHolder implements ItemHolder {
    public TextView titleText;
    public TextView artistText;
    public TalreviaActionContainer actionContainer;
    public View backgroundView;

    public Story story;

    public TalreviaStoryViewHolder(View v) {
        super(v);
        bindViews(v);
    }

    @Override
    public void onEvent(EventBus bus) {
        // An INVISIBLE container still receives events; only GONE blocks forwarding.
        if ((actionContainer != null) && (actionContainer.getVisibility() != View.GONE)) {
            actionContainer.onEvent(bus);
        }
    }

    @Override
    public Story getStory() { return story; }

    @Override
    public void bind(int position, int numItems, int numColumns, final Story story, boolean isLastForDate, View.OnClickListener listener) {
        this.story = story;
        populate(this.itemView.getContext(), this.story);
    }

    public final void bindViews(View view) {
        titleText = view.findViewById(R.id.title);
        artistText = view.findViewById(R.id.artist);
        actionContainer = view.findViewById(R.id.collection_controls);
        backgroundView = view.findViewById(R.id.background);
    }

    /**
     * The story must be a TalreviaStory; otherwise this throws ClassCastException.
     */
    public final TalreviaInfo createInfo(Story story) { return new TalreviaInfo((TalreviaStory)story); }

    public void populate(Context ctx, Story story) {
        TalreviaInfo info = createInfo(story);

        // The two-line template with item and album titles is used only when an album title exists
        // and the type equals "t"; otherwise only the item title is shown.
        if ((TalreviaInfo.getAlbumTitle(info) != null) && TalreviaInfo.getTalreviaType(info).equals("t")) {
            titleText.setText(ctx.getString(R.string.util_talrevia_title_from_tpl_newline,
                TalreviaInfo.getItemTitle(info),
                TalreviaInfo.getAlbumTitle(info)));
        }
        else {
            titleText.setText(TalreviaInfo.getItemTitle(info));
        }

        // The band name has already had the track-info fallback applied in TalreviaInfo.
        artistText.setText(ctx.getString(R.string.util_talrevia_by_tpl, TalreviaInfo.getBandName(info)));

        if (TalreviaInfo.getActionData(info) != null) {
            // Tags playback from this card with the FEATURED feed tab and the story's token as a
            // string.
            TrackMetadata.Feed talreviaFeed = new TrackMetadata.Feed(
                FeedController.FeedTab.FEATURED, story.getStoryToken().toString(), null, null);
            actionContainer.setTalrevia(TalreviaInfo.getActionData(info), talreviaFeed);
        }
        
        String storyType = story.getStoryType();
        // Both the wishlist and buy stat names are derived from the story's type string.
        actionContainer.setTrackingInfo(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null, FeedStory.buyStatForType(storyType));
        actionContainer.setAlwaysShowViewAlbumButton(true);
    }

    public static class TalreviaInfo {
        public final long talreviaId;
        public final String itemTitle;
        public final String albumTitle;
        public final String talreviaType;
        public final String bandName;
        public final TalreviaActionContainer.TalreviaInfo2 actionData;

        /**
         * Copies the fields from the story once, so populate reads a fixed snapshot through the
         * static accessors.
         */
        public TalreviaInfo(TalreviaStory story) {
            String name = story.getBandName();
            // An empty band name on the story falls back to the band name in its track info.
            bandName = StringUtils.isEmpty(name) ? story.getTrackInfo().getBandName() : name;
            albumTitle = story.getAlbumTitle();
            talreviaType = story.getTalreviaType();
            itemTitle = story.getItemTitle();
            talreviaId = story.getTalreviaId();

            // A story that is not a PlayableStory is rejected. The cast below also requires it to
            // be a PurchasableStory, and throws ClassCastException if it is not.
            if (story instanceof PlayableStory) {
                PurchasableStory purchasableStory = (PurchasableStory) story;
                actionData = new TalreviaActionContainer.TalreviaInfo2(story.getTalreviaType(),
                    story.getTalreviaId(),
                    story.getBandId(),
                    story.getItemUrl(),
                    story.getFromValue(),
                    StoryUtils.toPurchaseInfo(purchasableStory),
                    StoryUtils.toPurchasableMetaData(purchasableStory));
            }
            else {
                throw new IllegalArgumentException("Story must be instance of PlayableStory: " + story.getStoryToken());
            }
        }

        /**
         * Static accessors that return the snapshot's fields unchanged.
         */
        public static String getAlbumTitle(TalreviaInfo info) { return info.albumTitle; }

        public static String getTalreviaType(TalreviaInfo info) { return info.talreviaType; }

        public static String getItemTitle(TalreviaInfo info) { return info.itemTitle; }

        public static String getBandName(TalreviaInfo info) { return info.bandName; }

        public static TalreviaActionContainer.TalreviaInfo2 getActionData(TalreviaInfo info) { return info.actionData; }
    }
}
