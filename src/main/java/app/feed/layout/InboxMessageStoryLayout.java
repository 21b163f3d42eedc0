/*
 * Maps every inbox message story to exactly one row of view type R.id.inbox_message.
 */
package app.feed.layout;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.Story;

/**
 * An inbox message is a single row.
 */
public class InboxMessageStoryLayout implements StoryLayout {
  @Override
  public boolean matches(Story story) {
    return story instanceof InboxMessageStory;
  }

  @Override
  public int getItemCount(Story story) {
    return 1;
  }

  @Override
  public int getLayoutId(Story story, int position) {
    // The position is ignored because the single row is always at index 0.
    return R.id.inbox_message;
  }
}
