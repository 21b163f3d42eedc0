/*
 * Base for feed stories, holding the story type, token, optional id and date that every story
 * carries, built from a feed story, a stored DTO or another story. Equality and hashCode use only
 * the story token, so two stories with the same token match whatever their other fields hold.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.shared.data.Token;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

public abstract class BaseStory implements Story {

  private final String mStoryType;

  @JsonAdapter(FeedToken.TokenTypeAdapter.class)
  private final FeedToken mStoryToken;

  private final Long mStoryId;

  @SerializedName("story_date")
  private final long mStoryDateSeconds;

  private boolean hasBeenSeen;

  public BaseStory(FeedStory story) {
    mStoryType = story.getStoryType();
    mStoryToken = FeedToken.parse(story.getStoryToken());
    mStoryId = story.getStoryID();
    mStoryDateSeconds = story.getDate();
  }

  /**
   * Copies the four identity fields only; the seen flag starts false in the copy.
   */
  public BaseStory(BaseStory story) {
    mStoryType = story.mStoryType;
    mStoryToken = story.mStoryToken;
    mStoryId = story.mStoryId;
    mStoryDateSeconds = story.mStoryDateSeconds;
  }

  public BaseStory(StoryDTO story) {
    mStoryType = story.storyType;
    mStoryToken = story.storyToken;
    // a zero id means no id
    mStoryId = story.storyId == 0 ? null : story.storyId;
    mStoryDateSeconds = story.storyDateSeconds;
  }

  @Override
  public boolean equals(Object other) {
    // Matches any Story implementation by token and calls equals on this story's token, so that
    // token must not be null.
    return other instanceof Story &&
        ((Story) other).getStoryToken().equals(getStoryToken());
  }

  @Override
  public long getStoryDateMillis() {
    // The stored date is in seconds; e.g. 1500000000 becomes 1500000000000 ms, computed in long so
    // it does not overflow.
    return mStoryDateSeconds * 1000;
  }

  @Override
  public Token getStoryToken() {
    return mStoryToken;
  }

  @Override
  public String getStoryType() {
    return mStoryType;
  }

  @Override
  public boolean hasAckWhenSeenFlag() {
    return false;
  }

  @Override
  public boolean hasBeenSeen() {
    return hasBeenSeen;
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(null, getStoryToken());
  }

  @Override
  public void markAsSeen() {
    hasBeenSeen = true;
  }
}
