/*
 * Gives every suggested-fans story exactly one row, of view type R.id.feed_story_fan_suggestions.
 */
package app.feed.layout;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.SuggestedFansStory;

/**
 * A suggested-fans story is one row of fan suggestions.
 */
public class SuggestedFansStoryLayout implements StoryLayout {
  @Override
  public boolean matches(Story story) {
    return story instanceof SuggestedFansStory;
  }

  @Override
  public int getItemCount(Story story) {
    return 1;
  }

  @Override
  public int getLayoutId(Story story, int position) {
    // The position is not used, since there is never more than one row to tell apart.
    return R.id.feed_story_fan_suggestions;
  }
}
