/*
 * Holds a story about a purchase by a fan the user does not follow, pairing base talrevia data
 * with the buyer's fan id and fan info. postProcess resolves the base data first and then the fan
 * info keyed by the id, throwing when it is missing. isFullDiscography checks the item type
 * against the discography code. The story reports itself as not playable and does not require
 * track info.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import app.stats.StatText;

import java.util.Map;

/**
 * A story about a purchase by a fan the user does not follow.
 */
@StoryType("np")
public class NonFolloweePurchaseStory extends BaseTalreviaStory implements FanStory {
	/**
	 * Item type code that isFullDiscography compares against getItemType().
	 */
	private static final String ITEM_TYPE_DISCOG = "b";

	private long mFanId;
	/**
	 * Unlike the fan info in the other fan stories, this field is not transient, so Gson
	 * serializes it by default.
	 */
	private DeprecatedFeedFanInfo mFanInfo;

	public NonFolloweePurchaseStory(FeedStory source) {
		super(source);
		mFanId = source.getFanID();
		mFanInfo = new DeprecatedFeedFanInfo(source.getFanInfo());
	}

	/**
	 * Fan info stays null here, so getFromValue returns null until postProcess has set it.
	 */
	public NonFolloweePurchaseStory(StoryDTO dto) {
		super(dto);
		mFanId = dto.fanId;
	}

	@Override
	public long getFanId() {
		return mFanId;
	}

	@Override
	public DeprecatedFeedFanInfo getFanInfo() {
		return mFanInfo;
	}

	@Override
	public String getFromValue() {
		// The text includes the buyer's username only when fan info is present. Otherwise the
		// result is null.
		return (mFanInfo != null) ? StatText.getFeedNonfolloweePurchaseText(mFanInfo.getUsername()) : null;
	}

	@Override
	public String getPlayStatName() {
		return "feed_np_play";
	}

	/**
	 * Calling equals on the constant means a null item type gives false.
	 */
	public boolean isFullDiscography() {
		return ITEM_TYPE_DISCOG.equals(getItemType());
	}

	/**
	 * Always reports not playable, and the override below drops the track-info requirement,
	 * whatever talrevia data the base holds.
	 */
	@Override
	public boolean isPlayable() {
		return false;
	}

	@Override
	public boolean isTrackInfoRequiredInPost() {
		return false;
	}

	@Override
	public void postProcess(
		Map<Long, DeprecatedFeedBandInfo> bandInfos,
		Map<Long, DeprecatedFeedFanInfo> fanInfos,
		CollectedByMap collectedBy,
		Map<Long, UnownedTalreviaTrack> tracks
	) {
		// The base data is resolved before the fan lookup, so any base state is already set if the
		// lookup below throws.
		super.postProcess(bandInfos, fanInfos, collectedBy, tracks);

		mFanInfo = fanInfos.get(mFanId);
		if (mFanInfo == null) {
			throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
		}
	}
}
