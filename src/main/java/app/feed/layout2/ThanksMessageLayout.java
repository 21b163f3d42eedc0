/*
 * Gives every thanks message the same three rows from a fixed table, so the count never depends on
 * the story.
 */
package app.feed.layout2;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

import app.feed.layout.StoryLayout;

/**
 * A band's thanks to a subscriber: the bubble header, the message and the thanks footer.
 */
public class ThanksMessageLayout implements StoryLayout {
  /**
   * The order here is the display order. getLayoutId indexes this array directly, so a position
   * outside 0..2 throws ArrayIndexOutOfBoundsException.
   */
  private static final int[] ROWS = {
      R.id.feed_story_bubble_header,
      R.id.feed_story_thanks_message,
      R.id.feed_story_thanks_footer
  };

  @Override
  public boolean matches(Story story) {
    return story instanceof DeprecatedMessageStory && ((DeprecatedMessageStory) story).isThanksStory();
  }

  @Override
  public int getItemCount(Story story) {
    return ROWS.length;
  }

  @Override
  public int getLayoutId(Story story, int position) {
    return ROWS[position];
  }
}
