package app.feed.layout;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;

/**
 * A purchase by a fan the user doesn't follow: the header, the fan's details with the bought
 * item's art, then the item's details.
 */
public class NonFolloweePurchaseStoryLayout implements StoryLayout {
  private static final int[] ROWS = {
      R.id.feed_story_header,
      R.id.feed_story_fan_details,
      R.id.feed_story_talrevia_details
  };

  @Override
  public boolean matches(Story story) {
    return story instanceof NonFolloweePurchaseStory;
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
