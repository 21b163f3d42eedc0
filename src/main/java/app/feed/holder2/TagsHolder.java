/*
 * Shows a story's tags as tappable chips in a TagsLayout. bind reads the tags from the story as a
 * TalreviaStory. With no tags it clears the layout and its padding; otherwise it adds 10dp of top
 * padding, sets the tags and the "discover_feed_tag_tap" event. onEvent clicks one child chosen by
 * the EventBus.
 */
package app.feed.holder2;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.androix.widget.TagsLayout;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;

import java.util.List;

import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;

public class TagsHolder extends StoryViewHolder implements ItemHolder {
  public final TagsLayout tagsLayout;
  public final View background;
  public Story story;

  public TagsHolder(View itemView) {
    super(itemView);
    tagsLayout = itemView.findViewById(R.id.tags_layout);
    background = itemView.findViewById(R.id.background);
  }

  @Override
  public void onEvent(EventBus bus) {
    // The child clicked is the one at the index the bus returns for the current child count.
    tagsLayout.getChildAt(bus.nextIndex(tagsLayout.getChildCount())).performClick();
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int adapterPosition, int adapterCount, int hiddenStoryCount, Story story, boolean playbackEnabled, View.OnClickListener followTouchListener) {
    this.story = story;
    List<Tag> tags = ((TalreviaStory)story).getTags();
    // Padding is zeroed along with the views so a recycled layout leaves no gap; otherwise the
    // 10dp top padding becomes 20 pixels at density 2.0.
    if (tags.isEmpty()) {
      tagsLayout.setPadding(0, 0, 0, 0);
      tagsLayout.removeAllViews();
    } else {
      ViewUtils utils = AppServices.getViewUtils();
      tagsLayout.setPadding(0, (int)utils.dpToPx(10f), 0, 0);
      tagsLayout.setTags(tags);
      tagsLayout.setTapEvent("discover_feed_tag_tap");
    }
  }
}
