/*
 * Title row above a story's supporters: the title text and its top padding are set once when the
 * holder is created, and binding only records the story so getStory can return it.
 */
package app.feed.holder2;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;

import services.AppServices;

/**
 * Title row above a feed story's supporters.
 */
public class CollectedByHeaderViewHolder extends StoryViewHolder {
  public Story story;

  public CollectedByHeaderViewHolder(View itemView) {
    super(itemView);
    TextView title = itemView.findViewById(R.id.title);
    final int padding = (int) AppServices.getDisplayHelper().dpToPx(12);
    // Only the top gets padding; the left, right and bottom stay zero.
    title.setPadding(0, padding, 0, 0);
    title.setText(R.string.supported_by);
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
  }
}
