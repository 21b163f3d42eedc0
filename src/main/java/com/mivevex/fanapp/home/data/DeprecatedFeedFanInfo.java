package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.feed.data.FeedFanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The fan data a feed story shows, copied from the feed response's fan info.
 */
public class DeprecatedFeedFanInfo {
  private long mId;
  private String mUsername;
  private String mName;
  private String mLocation;
  private long mImageId;
  private Long mBannerImageId;
  private int mFavGenreId;
  private int mFollowsInCommon;
  private int mNumItemsInCommon;
  private List<Long> mCollectionData;

  public DeprecatedFeedFanInfo(FeedFanInfo info) {
    mId = info.getID();
    mUsername = info.getUsername();
    mName = info.getDisplayName();
    mLocation = info.getLocation();
    mImageId = info.getImageID() == null ? 0 : info.getImageID();
    mBannerImageId = info.getBannerImageID();
    mFavGenreId = info.getFavGenreID();
    mFollowsInCommon = info.getFollowsInCommon();
    mNumItemsInCommon = info.getNumItemsInCommon();
    mCollectionData = info.getCollectionArtIDs();
  }

  public Long getBannerImageId() {
    return mBannerImageId;
  }

  /**
   * The art ids of the fan's collection, leaving out the one shown large; null when the feed sent
   * none.
   */
  public long[] getCollectionData(long excludedArtId) {
    if (mCollectionData == null) {
      return null;
    }
    List<Long> ids = new ArrayList<>(mCollectionData.size());
    for (Long id : mCollectionData) {
      if (id != null && id != excludedArtId) {
        ids.add(id);
      }
    }
    long[] out = new long[ids.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = ids.get(i);
    }
    return out;
  }

  /**
   * The name, or the username when the fan has no name.
   */
  public String getDisplayName() {
    return mName == null || mName.isEmpty() ? mUsername : mName;
  }

  public int getFavGenreId() {
    return mFavGenreId;
  }

  public int getFollowsInCommon() {
    return mFollowsInCommon;
  }

  public long getId() {
    return mId;
  }

  public long getImageId() {
    return mImageId;
  }

  public String getLocation() {
    return mLocation;
  }

  public int getNumItemsInCommon() {
    return mNumItemsInCommon;
  }

  public String getUsername() {
    return mUsername;
  }
}
