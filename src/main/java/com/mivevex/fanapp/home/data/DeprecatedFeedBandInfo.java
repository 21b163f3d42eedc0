package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.feed.data.FeedBandInfo;

/**
 * The band data a feed story shows, copied from the feed response's band info.
 */
public class DeprecatedFeedBandInfo {
  private long mId;
  private String mName;
  private Long mImageId;
  private Long mLatestArtId;

  public DeprecatedFeedBandInfo(FeedBandInfo info) {
    mId = info.getID();
    mName = info.getName();
    mImageId = info.getImageID();
    mLatestArtId = info.getLatestArtID();
  }

  public long getId() {
    return mId;
  }

  public Long getImageId() {
    return mImageId;
  }

  public Long getLatestArtId() {
    return mLatestArtId;
  }

  public String getName() {
    return mName;
  }
}
