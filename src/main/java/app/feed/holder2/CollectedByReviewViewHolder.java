package app.feed.holder2;

import android.view.View;

import com.mivevex.fanapp.home.data.story.Story;

import app.fan.collect.CollectorPager;
import app.fan.profile.ReviewHolder;
import services.AppServices;

/**
 * One supporter's review under a feed story. The story's collector pager maps the row's position
 * to the supporter, through the offset the story layout set.
 */
public class CollectedByReviewViewHolder extends StoryViewHolder {
  /**
   * Binds the review row the same way as on fan profiles.
   */
  public final ReviewHolder review;
  public Story story;

  public CollectedByReviewViewHolder(View itemView) {
    super(itemView);
    review = new ReviewHolder(itemView);
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    CollectorPager pager = AppServices.getCollectorService().getCollectorPager(story);
    if (pager != null) {
      review.bind(pager.getCollector(position));
    }
  }
}
