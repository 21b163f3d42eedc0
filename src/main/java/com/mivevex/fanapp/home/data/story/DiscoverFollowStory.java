/*
 * Story tagged "df" that adds a discover spec, taken from a feed story or a DTO, to the shared
 * purchase and play data, and reports its own stat text and play stat name.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.discover.data.DiscoverSpec;
import com.mivevex.fanapp.feed.data.FeedStory;

import app.stats.StatText;

@StoryType("df")
public class DiscoverFollowStory extends BaseTalreviaStory {

  private DiscoverSpec mDiscoverSpec;

  public DiscoverFollowStory(FeedStory story) {
    super(story);
    mDiscoverSpec = story.getDiscoverSpec();
  }

  public DiscoverFollowStory(StoryDTO story) {
    super(story);
    mDiscoverSpec = story.discoverSpec;
  }

  public DiscoverSpec getDiscoverSpec() {
    return mDiscoverSpec;
  }

  @Override
  public String getFromValue() {
    return StatText.getFeedDiscoverFollowText();
  }

  @Override
  public String getPlayStatName() {
    return "feed_df_play";
  }
}
