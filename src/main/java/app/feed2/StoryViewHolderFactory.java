/*
 * Turns a view type, given as an R.id value, into the matching story view holder wrapped around a
 * freshly inflated layout. Feed holders and messaging holders are resolved in the same switch, so
 * every view type id must be distinct across both families. Any type without a case still gets a
 * header holder rather than an error.
 */
package app.feed2;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.messaging.holder.ArtistMessageHolder;
import app.messaging.holder.ArtworkStoryHolder;
import app.messaging.holder.BulkMessageStoryHolder;
import app.messaging.holder.CommentFooterHolder;
import app.messaging.holder.MessageHeaderHolder;
import app.messaging.holder.MessageImageHolder;
import app.messaging.holder.SubscriptionStoryHolder;
import app.messaging.holder.TextMessageHolder;
import app.messaging.holder.ThanksFooterHolder;
import app.messaging.holder.VideoMessageHolder;

import com.mivevex.androix.R;

import app.feed.holder2.AotdTextViewHolder;
import app.feed.holder2.BlurbHolder;
import app.feed.holder2.CollectedByExpanderViewHolder;
import app.feed.holder2.CollectedByHeaderViewHolder;
import app.feed.holder2.CollectedByReviewViewHolder;
import app.feed.holder2.FanStoryViewHolder;
import app.feed.holder2.FeaturedStoryViewHolder;
import app.feed.holder2.InboxViewHolder;
import app.feed.holder2.LoadMoreHolder;
import app.feed.holder2.NewReleaseHolder;
import app.feed.holder2.PlayerHolder;
import app.feed.holder2.StoryViewHolder;
import app.feed.holder2.StoryViewHolder2;
import app.feed.holder2.SuggestedFansHolder;
import app.feed.holder2.TagsHolder;
import app.feed.holder2.TalreviaHolder;
import app.feed.holder2.TalreviaStoryViewHolder;
import app.feed.holder2.UnjustifiedCollectorsHolder;
import app.feed.holder2.WhyHolder;

public class StoryViewHolderFactory {
  public static StoryViewHolder createViewHolder(ViewGroup parent, int viewType) {
    // The inflater comes from the parent's context so inflated views pick up that context's theme.
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Every case inflates with attachToRoot false. The view then gets layout parameters from
    // parent without being added to it, leaving attachment to whoever displays the holder.
    switch (viewType) {
      // This pairing of StoryViewHolder2 and feed_story_header_view is repeated in the fallback at
      // the end, so changing one without the other makes known and unknown types render
      // differently.
      case R.id.feed_story_header:
        return new StoryViewHolder2(inflater.inflate(R.layout.feed_story_header_view, parent, false));
      case R.id.feed_loading_indicator:
        return new LoadMoreHolder(inflater.inflate(R.layout.feed_footer, parent, false));
      case R.id.feed_story_collected_by_header:
        return new CollectedByHeaderViewHolder(inflater.inflate(R.layout.feed_collected_by_header, parent, false));
      case R.id.feed_story_collected_by_supporters:
        return new UnjustifiedCollectorsHolder(inflater.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false));
      case R.id.feed_story_collected_by_review:
        return new CollectedByReviewViewHolder(inflater.inflate(R.layout.feed_collected_by_fan_review, parent, false));
      case R.id.feed_story_collected_by_expander:
        return new CollectedByExpanderViewHolder(inflater.inflate(R.layout.feed_collected_by_expander, parent, false));
      case R.id.feed_story_new_release_context:
        return new NewReleaseHolder(inflater.inflate(R.layout.feed_new_release_context, parent, false));
      case R.id.feed_story_fan_details:
        return new FanStoryViewHolder(inflater.inflate(R.layout.feed_story_fan_details_view, parent, false));
      case R.id.feed_story_fan_suggestions:
        return new SuggestedFansHolder(inflater.inflate(R.layout.feed_suggested_fans_holder, parent, false));
      case R.id.feed_story_new_notable_text:
        return new BlurbHolder(inflater.inflate(R.layout.feed_story_new_notable_text_view, parent, false));
      case R.id.feed_story_aotd_text:
        return new AotdTextViewHolder(inflater.inflate(R.layout.feed_story_aotd_text_view, parent, false));
      case R.id.feed_story_featured_talrevia_header:
        return new FeaturedStoryViewHolder(inflater.inflate(R.layout.feed_featured_talrevia_header_view, parent, false));
      case R.id.feed_story_featured_talrevia_details:
        return new TalreviaStoryViewHolder(inflater.inflate(R.layout.feed_featured_talrevia_details_view, parent, false));
      // This is a messaging holder placed among the feed cases. Its id only has to differ from the
      // others, because duplicate case labels would not compile.
      case R.id.bulk_message_footer_comments:
        return new CommentFooterHolder(inflater.inflate(R.layout.bulk_message_comments_footer, parent, false));
      case R.id.feed_story_why:
        return new WhyHolder(inflater.inflate(R.layout.feed_talrevia_story_why, parent, false));
      // feed_talrevia_art_view is also inflated for feed_story_talrevia_art with PlayerHolder, so a
      // change to that layout reaches both holders.
      case R.id.message_release_talrevia_art:
        return new ArtworkStoryHolder(inflater.inflate(R.layout.feed_talrevia_art_view, parent, false));
      // feed_talrevia_details_view is shared with TalreviaHolder for feed_story_talrevia_details, so
      // both holders read the same layout.
      case R.id.release_message_talrevia_details:
        return new SubscriptionStoryHolder(inflater.inflate(R.layout.feed_talrevia_details_view, parent, false));
      case R.id.bulk_message_header:
        return new BulkMessageStoryHolder(inflater.inflate(R.layout.bulk_message_header, parent, false));
      // Bulk message image, text and video entries each have their own holder and layout, so a
      // message made of several parts becomes several list rows.
      case R.id.bulk_message_image:
        return new MessageImageHolder(inflater.inflate(R.layout.bulk_message_image_view, parent, false));
      case R.id.bulk_message_text:
        return new TextMessageHolder(inflater.inflate(R.layout.bulk_message_text_view, parent, false));
      case R.id.inbox_message:
        return new InboxViewHolder(inflater.inflate(R.layout.feed_story_inbox_message_view, parent, false));
      case R.id.bulk_message_video:
        return new VideoMessageHolder(inflater.inflate(R.layout.bulk_message_video_view, parent, false));
      case R.id.feed_story_talrevia_art:
        return new PlayerHolder(inflater.inflate(R.layout.feed_talrevia_art_view, parent, false));
      case R.id.feed_story_thanks_message:
        // The thanks message and its footer come from two separate layouts, so each is bound by
        // its own holder.
        return new ArtistMessageHolder(inflater.inflate(R.layout.feed_subscription_thanks, parent, false));
      case R.id.feed_story_thanks_footer:
        return new ThanksFooterHolder(inflater.inflate(R.layout.feed_subscription_thanks_footer, parent, false));
      case R.id.feed_story_bubble_header:
        return new MessageHeaderHolder(inflater.inflate(R.layout.feed_story_bubble_header_view, parent, false));
      case R.id.feed_story_talrevia_details:
        // feed_talrevia_details_view gets a different holder depending on whether the view type is
        // the feed one here or the release message one above.
        return new TalreviaHolder(inflater.inflate(R.layout.feed_talrevia_details_view, parent, false));
      case R.id.feed_story_tags:
        return new TagsHolder(inflater.inflate(R.layout.feed_tags_view, parent, false));
    }

    // This is the fallback for any view type that no case handles. It returns a plain header row,
    // so an unexpected type shows up as a header rather than failing.
    return new StoryViewHolder2(inflater.inflate(R.layout.feed_story_header_view, parent, false));
  }
}
