package app.feed.layout;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.AlbumOfTheDayStory;
import com.mivevex.fanapp.home.data.story.FeaturedStory;
import com.mivevex.fanapp.home.data.story.NewFollowerStory;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;

import android.text.TextUtils;

import app.fan.collect.CollectorPager;
import services.AppServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Stories of the feed and featured groups. Featured stories: featured header, art, details and
 * their text. Other talrevia stories: header, release context, art, details, why, collectors
 * (header, reviews, expander, supporters) and tags. A new-follower story has only its header.
 * Purchases by fans the user doesn't follow are left to NonFolloweePurchaseStoryLayout.
 */
public class TalreviaStoryLayout implements StoryLayout {

  @Override
  public boolean matches(Story story) {
    return (story instanceof TalreviaStory && !(story instanceof NonFolloweePurchaseStory))
        || story instanceof NewFollowerStory;
  }

  @Override
  public int getItemCount(Story story) {
    return rows(story).size();
  }

  @Override
  public int getLayoutId(Story story, int position) {
    return rows(story).get(position);
  }

  private List<Integer> rows(Story story) {
    List<Integer> rows = new ArrayList<>(12);
    if (!(story instanceof TalreviaStory)) {
      rows.add(R.id.feed_story_header);
      return rows;
    }
    TalreviaStory talrevia = (TalreviaStory) story;

    if (story instanceof FeaturedStory) {
      rows.add(R.id.feed_story_featured_talrevia_header);
      rows.add(R.id.feed_story_talrevia_art);
      rows.add(R.id.feed_story_featured_talrevia_details);
      if (story instanceof AlbumOfTheDayStory) {
        rows.add(R.id.feed_story_aotd_text);
      } else if (story instanceof NewNotableStory) {
        rows.add(R.id.feed_story_new_notable_text);
      }
      return rows;
    }

    rows.add(R.id.feed_story_header);
    if (story instanceof NewReleaseStory) {
      rows.add(R.id.feed_story_new_release_context);
    }
    rows.add(R.id.feed_story_talrevia_art);
    rows.add(R.id.feed_story_talrevia_details);
    if (!TextUtils.isEmpty(talrevia.getWhy())) {
      rows.add(R.id.feed_story_why);
    }

    CollectorPager pager = AppServices.getCollectorService().getCollectorPager(story);
    if (pager != null && pager.getTotalCount() > 0) {
      rows.add(R.id.feed_story_collected_by_header);
      // the review holders map their child position back to a collector through this offset
      pager.setOffset(rows.size());
      int reviews = pager.getVisibleCount();
      for (int i = 0; i < reviews; i++) {
        rows.add(R.id.feed_story_collected_by_review);
      }
      if (pager.hasMore()) {
        rows.add(R.id.feed_story_collected_by_expander);
      }
      if (!pager.getMoreCollectors().isEmpty()) {
        rows.add(R.id.feed_story_collected_by_supporters);
      }
    }

    if (talrevia.getTags() != null && !talrevia.getTags().isEmpty()) {
      rows.add(R.id.feed_story_tags);
    }
    return rows;
  }
}
