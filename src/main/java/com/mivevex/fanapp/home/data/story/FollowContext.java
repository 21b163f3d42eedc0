/*
 * Holds a feed story's follow context: whether it is labelish, the label and band ids, and the
 * item's title, artist and also-on text. Values are copied once from the feed model and then read
 * through getters only.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;

public class FollowContext {

  private boolean mLabelish;
  private long mLabelId;
  private String mItemTitle;
  private String mItemArtist;
  private String mItemAlsoOn;
  private long mBandId;

  /**
   * Leaves every field at its default of false, 0 or null.
   */
  @SuppressWarnings("unused")
  private FollowContext() {}

  public FollowContext(FeedStory.FollowContext followContext) {
    mLabelish = followContext.isLabelish();
    mLabelId = followContext.getLabelID();
    mItemTitle = followContext.getItemTitle();
    mItemArtist = followContext.getItemArtist();
    mItemAlsoOn = followContext.getItemAlsoOn();
    mBandId = followContext.getBandID();
  }

  public long getBandId() {
    return mBandId;
  }

  public String getItemAlsoOn() {
    return mItemAlsoOn;
  }

  public String getItemArtist() {
    return mItemArtist;
  }

  public String getItemTitle() {
    return mItemTitle;
  }

  public long getLabelId() {
    return mLabelId;
  }

  public boolean isLabelish() {
    return mLabelish;
  }

}
