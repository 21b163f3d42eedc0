/*
 * Album-of-the-day story that adds a genre id, description, URL and full text to the shared
 * purchase and play data, copied from either a feed story or a stored DTO. The description and
 * full-text getters turn null or empty values into "", while the URL is returned as stored.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;

import app.stats.StatText;

import util.StringUtils;

@StoryType("ad")
public class AlbumOfTheDayStory extends BaseTalreviaStory implements FeaturedStory {

  private String mDescription;
  private int mGenreId;
  private String mUrl;
  private String mFullText;

  public AlbumOfTheDayStory(FeedStory story) {
    super(story);

    mGenreId = story.getGenreID();
    mDescription = story.getDescription();
    mUrl = story.getUrl();
    mFullText = story.getFullText();
  }

  public AlbumOfTheDayStory(StoryDTO story) {
    super(story);

    mGenreId = story.genreId;
    mDescription = story.description;
    mUrl = story.url;
    mFullText = story.fullText;
  }

  public String getDescription() {
    return StringUtils.isEmpty(mDescription) ? "" : mDescription;
  }

  @Override
  public int getGenreId() {
    return mGenreId;
  }

  @Override
  public String getFromValue() {
    return StatText.getFeedAlbumOfTheDayText();
  }

  public String getFullText() {
    return StringUtils.isEmpty(mFullText) ? "" : mFullText;
  }

  @Override
  public String getPlayStatName() {
    return "feed_ad_play";
  }

  public String getUrl() {
    return mUrl;
  }
}
