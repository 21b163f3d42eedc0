/*
 * Shared data for stories about an item that can be bought and played: price and purchase flags,
 * band, label and selling band ids, featured track ids, merch ids, tags and a key for supporter
 * lookup. Objects are built in two steps: a constructor copies raw ids from a feed story or a
 * stored DTO, then postProcess resolves those ids against lookup maps of tracks, bands and
 * supporters. The track, band, label and supporter getters return null until postProcess has run.
 * The purchase and play getters choose between the two featured-track fields, and between the
 * label and the selling band, with fallbacks.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.StringUtils;

abstract class BaseTalreviaStory extends BaseStory
    implements TalreviaStory,
      PurchasableStory,
      PlayableStory {

  private boolean mIsPurchasable;
  private boolean mIsPreorder;
  private boolean mRequireEmail;
  private boolean mHasDigitalDownload;
  private String mCurrency;
  private boolean mIsSetPrice;
  private double mPrice;
  private String mTalreviaType;
  private long mTalreviaId;
  private String mArtist;
  private long mBandId;
  private String mBandName;
  private long mSellingBandId;
  private Long mLabelId;
  private long mItemArtId;
  /**
   * Filled by the constructors rather than from serialized data: empty for a feed story, the item
   * art id for a DTO.
   */
  private transient long[] mImageIds; // computed
  private long[] mMerchIds;
  private String mItemType;
  private long mItemId;
  private String mItemUrl;
  private String mItemTitle;
  /**
   * Two featured-track ids are kept; each getter prefers one and falls back to the other when it
   * is 0, and postProcess tries both when looking up track info.
   */
  private long mFeaturedTrack;
  private long mFeaturedTrackId;
  @SerializedName("featured_track_custom")
  private boolean mFeaturedTrackCustom;
  private String mWhy;
  private List<Tag> mTags;
  private String mTalreviaKey;

  private String mAlbumTitle;

  // post-processed data
  private transient UnownedTalreviaTrack mFeaturedTrackInfo;
  private transient DeprecatedFeedBandInfo mBandInfo;
  /**
   * Comes from mLabelId or, failing that, from the selling band.
   */
  private transient DeprecatedFeedBandInfo mLabelInfo;
  private transient TalreviaCollectors mSupporters;


  public BaseTalreviaStory(FeedStory story) {
    super(story);

    mIsPurchasable = story.isPurchasable();
    mIsPreorder = story.isPreorder();
    mRequireEmail = story.isRequireEmail();
    mHasDigitalDownload = story.hasDigitalDownload();
    mCurrency = story.getCurrency();
    mIsSetPrice = story.isSetPrice();
    mPrice = story.getPrice();
    mTalreviaType = story.getTalreviaType();
    mTalreviaId = story.getTalreviaID();
    mArtist = story.getArtist();
    mBandId = story.getBandID();
    mBandName = story.getBandName();
    mSellingBandId = story.getSellingBandID();
    mLabelId = story.getLabelID();
    mItemArtId = story.getItemArtID();
    {
      // Feed stories start with no purchasable image ids.
      mImageIds = new long[0];
    }
    {
      // Unboxes the merch id list into a primitive array; a null list stays null, so
      // getRelatedPackageIds returns null rather than an empty array.
      if (story.getMerchIDs() != null) {

        List<Long> in = story.getMerchIDs();
        long[] out = new long[in.size()];
        for (int i = 0; i < in.size(); i++) {
          out[i] = in.get(i);
        }
        mMerchIds = out;
      } else {
        mMerchIds = null;
      }

    }
    mItemType = story.getItemType();
    mItemId = story.getItemID();
    mItemUrl = story.getItemURL();
    mItemTitle = story.getItemTitle();
    // A missing featured track id becomes 0, and both track fields get the same value for feed
    // stories.
    mFeaturedTrack =
        story.getFeaturedTrackID() == null ? 0 : story.getFeaturedTrackID();
    mFeaturedTrackId = mFeaturedTrack;
    mFeaturedTrackCustom = story.isFeaturedTrackCustom();
    mWhy = story.getWhy();
    mTags = story.getTags();
    mTalreviaKey = story.getTalreviaKey();
    mAlbumTitle = story.getAlbumTitle();
  }

  public BaseTalreviaStory(StoryDTO story) {
    super(story);

    mIsPurchasable = story.isPurchasable;
    mIsPreorder = story.isPreorder;
    mRequireEmail = story.requireEmail;
    mHasDigitalDownload = story.hasDigitalDownload;
    mCurrency = story.currency;
    mIsSetPrice = story.isSetPrice;
    mPrice = story.price;
    mTalreviaType = story.talreviaType;
    mTalreviaId = story.talreviaId;
    mArtist = story.artist;
    mBandId = story.bandId;
    mBandName = story.bandName;
    mSellingBandId = story.sellingBandId;
    mLabelId = story.labelId;
    mItemArtId = story.itemArtId;
    {
      // A DTO's only purchasable image is its item art.
      mImageIds = new long[] { mItemArtId };
    }
    mMerchIds = story.merchIds;
    mItemType = story.itemType;
    mItemId = story.itemId;
    mItemUrl = story.itemUrl;
    mItemTitle = story.itemTitle;
    mFeaturedTrack = story.featuredTrack;
    mFeaturedTrackId = story.featuredTrackId;
    mFeaturedTrackCustom = story.featuredTrackCustom;
    mWhy = story.why;
    mTags = story.tags;
    mTalreviaKey = story.talreviaKey;
    // Without a key, build one from the talrevia type and id
    if (StringUtils.isEmpty(mTalreviaKey)) {
      // For example, type "t" and id 42 give "t42"; the English locale keeps the digits ASCII.
      mTalreviaKey = String.format(Locale.ENGLISH, "%s%d", mTalreviaType, mTalreviaId);
    }
    mAlbumTitle = story.albumTitle;
  }

  @Override
  public boolean freeRequiresEmail() {
    return mRequireEmail;
  }

  @Override
  public String getAlbumTitle() {
    return mAlbumTitle;
  }

  @Override
  public long getBandId() {
    return mBandId;
  }

  @Override
  public DeprecatedFeedBandInfo getBandInfo() {
    return mBandInfo;
  }

  @Override
  public String getBandName() {
    return mBandName;
  }

  @Override
  public String getCurrency() {
    return mCurrency;
  }

  /**
   * With 5 in mFeaturedTrack and 7 in mFeaturedTrackId this returns 5 while getPlayableTrackId
   * returns 7; the two agree only when one field is 0 or both are equal.
   */
  @Override
  public long getFeaturedTrack() {
    // falls back to mFeaturedTrackId when unset
    return mFeaturedTrack == 0 ? mFeaturedTrackId : mFeaturedTrack;
  }

  @Override
  public long getItemArtId() {
    return mItemArtId;
  }

  @Override
  public String getItemTitle() {
    return mItemTitle;
  }

  @Override
  public String getItemType() {
    return mItemType;
  }

  @Override
  public String getItemUrl() {
    return mItemUrl;
  }

  @Override
  public DeprecatedFeedBandInfo getLabelInfo() {
    return mLabelInfo;
  }

  @Override
  public long getPlayableTrackId() {
    // falls back to mFeaturedTrack when unset
    return mFeaturedTrackId == 0 ? mFeaturedTrack : mFeaturedTrackId;
  }

  @Override
  public UnownedTalreviaTrack getPlayableTrackInfo() {
    return mFeaturedTrackInfo;
  }

  @Override
  public double getPrice() {
    return mPrice;
  }

  @Override
  public long getPurchasableBandId() {
    return mBandId;
  }

  @Override
  public long getPurchasableId() {
    return mTalreviaId;
  }

  @Override
  public long[] getPurchasableImageIds() {
    return mImageIds;
  }

  // Without a label id, a selling band other than the band counts as the label.
  @Override
  public Long getPurchasableLabelId() {
    // E.g. with no label, band 10 and selling band 20 this gives 20; with selling band 10 it gives
    // null.
    Long label = mLabelId;
    if (label == null && mSellingBandId != mBandId) {
      label = mSellingBandId;
    }
    return label;
  }

  @Override
  public String getPurchasableType() {
    return mTalreviaType;
  }

  @Override
  public String getPurchaseableArtist() {
    // A null or empty artist falls back to the band name.
    return StringUtils.isEmpty(mArtist) ? mBandName : mArtist;
  }

  @Override
  public long[] getRelatedPackageIds() {
    return mMerchIds;
  }

  public long getSellingBandId() {
    return mSellingBandId;
  }

  @Override
  public TalreviaCollectors getSupporters() {
    return mSupporters;
  }

  @Override
  public List<Tag> getTags() {
    return mTags;
  }

  @Override
  public UnownedTalreviaTrack getTrackInfo() {
    return mFeaturedTrackInfo;
  }

  @Override
  public long getTalreviaId() {
    return mTalreviaId;
  }

  @Override
  public String getTalreviaKey() {
    return mTalreviaKey;
  }

  @Override
  public String getTalreviaType() {
    return mTalreviaType;
  }

  @Override
  public String getWhy() {
    return mWhy;
  }

  @Override
  public boolean hasDigitalDownload() {
    return mHasDigitalDownload;
  }

  @Override
  public boolean isFeaturedTrackCustom() {
    return mFeaturedTrackCustom;
  }

  @Override
  public boolean isPlayable() {
    return true;
  }

  @Override
  public boolean isPreorder() {
    return mIsPreorder;
  }

  @Override
  public boolean isPurchasable() {
    return mIsPurchasable;
  }

  @Override
  public boolean isSetPrice() {
    return mIsSetPrice;
  }

  @Override
  public boolean isStreamable() {
    // True only after postProcess found the track and its duration is positive; isPlayable, by
    // contrast, is always true.
    return mFeaturedTrackInfo != null &&
        mFeaturedTrackInfo.getDuration() > 0;
  }

  // When true, postProcess fails if no track info is found for the featured track.
  public boolean isTrackInfoRequiredInPost() {
    return true;
  }

  @Override
  public void postProcess(Map<Long, DeprecatedFeedBandInfo> bands,
                          Map<Long, DeprecatedFeedFanInfo> fans,
                          CollectedByMap supporters,
                          Map<Long, UnownedTalreviaTrack> tracks) {
    // Tries mFeaturedTrack first and only then mFeaturedTrackId, the same preference as
    // getFeaturedTrack.
    if ((mFeaturedTrackInfo = tracks.get(mFeaturedTrack)) == null) {
      mFeaturedTrackInfo = tracks.get(mFeaturedTrackId);
    }

    // A subclass can return false from isTrackInfoRequiredInPost to accept a story without track
    // info; here it returns true, so a missing track throws.
    if (mFeaturedTrackInfo == null && isTrackInfoRequiredInPost()) {
      throw new FeedDataMissingException("No track info with id: " + mFeaturedTrack +
          " or " + mFeaturedTrackId + " found for story:" + getStoryToken());
    }

    // Band info is always required; throwing here leaves the label and supporter fields as they
    // were.
    if ((mBandInfo = bands.get(mBandId)) == null) {
      throw new FeedDataMissingException("No band info with id: " + mBandId +
          " found for story:" + getStoryToken());
    }

    // Reset first so that a repeated postProcess does not keep a label from an earlier call.
    mLabelInfo = null;
    if (mLabelId != null) {
      mLabelInfo = bands.get(mLabelId);
    }
    // Only when no label info was found does a positive selling band that differs from the band
    // stand in as the label, and it must then exist in the band map.
    if (mSellingBandId > 0 && mLabelInfo == null && mSellingBandId != mBandId) {
      if ((mLabelInfo = bands.get(mSellingBandId)) == null) {
        throw new FeedDataMissingException(
            "No band info with label id: " + mLabelId +
                " found for story:" + getStoryToken());
      }
    }

    // Never null after postProcess; it is empty when no supporters are keyed by mTalreviaKey.
    mSupporters = TalreviaCollectors.empty();
    // An absent key keeps the empty collection set just above.
    if (supporters.containsKey(mTalreviaKey)) {
      mSupporters = supporters.get(mTalreviaKey);
    }
  }

  @Override
  public boolean purchasableImagesAreArt() {
    return true;
  }

}
