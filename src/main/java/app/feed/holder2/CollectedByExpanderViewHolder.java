package app.feed.holder2;

import android.view.View;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;

import app.fan.collect.CollectorPager;
import services.AppServices;

/**
 * "More" row under a feed story's reviews; tapping it shows all of them.
 */
public class CollectedByExpanderViewHolder extends StoryViewHolder {
  public Story story;

  public CollectedByExpanderViewHolder(View itemView) {
    super(itemView);
    itemView.findViewById(R.id.expansion_button).setOnClickListener(v -> expand());
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
  }

  /**
   * The pager announces the change, and the feed rebuilds the story's rows from it.
   */
  public final void expand() {
    CollectorPager pager = story == null ? null : AppServices.getCollectorService().getCollectorPager(story);
    if (pager != null) {
      pager.setExpanded(true);
    }
  }
}
