/*
 * Copies a SuggestedFan into the fields the older suggestion rows read, and turns its nullable ids
 * into plain values: a missing image or banner id reads as 0, and a missing collection list reads
 * as an empty array.
 */
package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.fan.data.SuggestedFan;

import java.util.List;

/**
 * A fan suggested to follow, as the suggested-fans response sends it.
 */
public class DeprecatedSuggestedFan {
  private long mFanId;
  private String mUsername;
  private String mName;
  private String mLocation;
  private Long mImageId;
  private Long mBannerImageId;
  private List<Long> mCollectionImages;
  private String mFavGenreName;
  private int mFollowsInCommon;
  private int mNumItemsInCommon;
  // set once the fan was shown in a suggestion row
  private transient boolean mViewed;

  public DeprecatedSuggestedFan(SuggestedFan fan) {
    mFanId = fan.getFanID();
    mUsername = fan.getUsername();
    mName = fan.getName();
    mLocation = fan.getLocation();
    mImageId = fan.getImageID();
    mBannerImageId = fan.getBannerImageID();
    mCollectionImages = fan.getCollectionImages();
    mFavGenreName = fan.getFavoriteGenreName();
    mFollowsInCommon = fan.getFollowsInCommon();
    mNumItemsInCommon = fan.getNumItemsInCommon();
  }

  public long getBannerImageId() {
    // Unboxes the id, with 0 standing for no banner.
    return mBannerImageId == null ? 0 : mBannerImageId;
  }

  /**
   * Never null: a fan sent without collection images gives an empty array.
   */
  public long[] getCollectionImages() {
    if (mCollectionImages == null) {
      return new long[0];
    }
    long[] out = new long[mCollectionImages.size()];
    // A null id inside the list becomes 0 in its slot, so the array keeps the list's length and
    // order; e.g. [7, null, 9] gives [7, 0, 9].
    for (int i = 0; i < out.length; i++) {
      Long id = mCollectionImages.get(i);
      out[i] = id == null ? 0 : id;
    }
    return out;
  }

  public String getDisplayName() {
    // An empty name falls back to the username just as a null one does.
    return mName == null || mName.isEmpty() ? mUsername : mName;
  }

  public long getFanId() {
    return mFanId;
  }

  public String getFavoriteGenreName() {
    return mFavGenreName;
  }

  public int getFollowsInCommon() {
    return mFollowsInCommon;
  }

  public long getImageId() {
    return mImageId == null ? 0 : mImageId;
  }

  public String getLocation() {
    return mLocation;
  }

  public int getNumItemsInCommon() {
    return mNumItemsInCommon;
  }

  public void setViewed(boolean viewed) {
    mViewed = viewed;
  }
}
