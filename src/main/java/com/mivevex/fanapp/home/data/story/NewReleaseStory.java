/*
 * Holds a story about a new release by a followed band, adding follow context, follow type,
 * subscription flags, a message, an also-on value, a service name and a computed labelish flag to
 * the base talrevia data. The FeedStory constructor computes labelish from the artist and band
 * names. The StoryDTO constructor reads the flag as already stored. Several overrides only return
 * the base class values.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;

import com.google.gson.annotations.SerializedName;

import app.stats.StatText;

/**
 * A story representing a new release by a followed band.
 */
@StoryType("nr")
public class NewReleaseStory
extends BaseTalreviaStory
implements BandStory, FollowContextStory {
	/**
	 * This field serializes under the JSON key context, the same key StoryDTO uses, so a DTO can
	 * pass the object straight through.
	 */
	@SerializedName("context")
	private FollowContext mFollowContext;
	private String mFollowType;
	private String mItemAlsoOn;
	private boolean mIsSubscriptionItem;
	private boolean mIsSubscriptionOnly;
	private boolean mLabelish;
	private String mMessage;
	private String mServiceName;

	public NewReleaseStory(FeedStory source) {
		super(source);

		mFollowType = source.getFollowType();
		// The source's raw follow context is wrapped in a FollowContext. The DTO path instead
		// receives an object that is already deserialized.
		mFollowContext = new FollowContext(source.getFollowContext());
		mIsSubscriptionItem = source.isSusbscriptionItem();
		mIsSubscriptionOnly = source.isSubscriptionOnly();
		mMessage = source.getMessage();
		// The flag is true only when both names exist and the lower-cased artist does not contain
		// the lower-cased band name. For example, artist "Various Artists" with band "North Label"
		// gives true, while artist "The Band feat. Guest" with band "the band" gives false.
		mLabelish = source.getArtist() != null
			&& source.getBandName() != null
			&& !source.getArtist().toLowerCase().contains(source.getBandName().toLowerCase());
		mItemAlsoOn = source.getItemAlsoOn();
		mServiceName = source.getServiceName();
	}

	public NewReleaseStory(StoryDTO dto) {
		super(dto);
		mFollowType = dto.followType;
		mFollowContext = dto.followContext;
		mIsSubscriptionItem = dto.isSusbscriptionItem;
		mIsSubscriptionOnly = dto.isSubscriptionOnly;
		mMessage = dto.message;
		mLabelish = dto.labelish;
		mItemAlsoOn = dto.itemAlsoOn;
		mServiceName = dto.serviceName;
	}

	/**
	 * These overrides return the base class values unchanged.
	 */
	@Override
	public String getAlbumTitle() {
		return super.getAlbumTitle();
	}

	@Override
	public String getBandName() {
		return super.getBandName();
	}

	@Override
	public FollowContext getFollowContext() {
		return mFollowContext;
	}

	public String getFollowType() {
		return mFollowType;
	}

	@Override
	public String getFromValue() {
		return StatText.getFeedNewReleaseText();
	}

	public String getItemAlsoOn() {
		return mItemAlsoOn;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String getPlayStatName() {
		return "feed_nr_play";
	}

	@Override
	public long getSellingBandId() {
		return super.getSellingBandId();
	}

	public String getServiceName() {
		return mServiceName;
	}

	public boolean isLabelish() {
		return mLabelish;
	}

	public boolean isSubscriptionItem() {
		return mIsSubscriptionItem;
	}

	public boolean isSubscriptionOnly() {
		return mIsSubscriptionOnly;
	}
}
