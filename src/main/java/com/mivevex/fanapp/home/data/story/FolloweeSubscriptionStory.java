/*
 * Holds a story about a followed fan's subscription to a band's service. One constructor copies
 * band location, band URL, service name, URL fragment and fan id from a FeedStory and wraps the
 * fan info it carries; the other reads the same values from a StoryDTO and leaves fan info null.
 * postProcess runs the base class resolution first, then replaces fan info with the entry keyed by
 * the fan id. Because fan info is transient, a story rebuilt from a DTO has no fan info until
 * postProcess has run.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import java.util.Map;

/**
 * A story about a subscription of a fan the user follows to a band's service.
 */
@StoryType("fs")
public class FolloweeSubscriptionStory extends BaseTalreviaStory implements FanStory {
	private String mBandLocation;
	private String mBandUrl;
	private long mFanId;
	/**
	 * Gson skips transient fields by default, so this value is not serialized with the story and
	 * has to be restored by postProcess.
	 */
	private transient DeprecatedFeedFanInfo mFanInfo;
	private String mServiceName;
	private String mServiceUrlFragment;

	public FolloweeSubscriptionStory(FeedStory source) {
		super(source);
		mBandLocation = source.getBandLocation();
		mBandUrl = source.getBandURL();
		mServiceName = source.getServiceName();
		mServiceUrlFragment = source.getServiceURLFragment();
		mFanId = source.getFanID();
		mFanInfo = new DeprecatedFeedFanInfo(source.getFanInfo());
	}

	/**
	 * Fan info stays null here, so getFanInfo returns null until postProcess has filled it in.
	 */
	public FolloweeSubscriptionStory(StoryDTO dto) {
		super(dto);
		mFanId = dto.fanId;
		mBandLocation = dto.bandLocation;
		mBandUrl = dto.bandUrl;
		mServiceName = dto.serviceName;
		mServiceUrlFragment = dto.serviceUrlFragment;
	}

	public String getBandLocation() {
		return mBandLocation;
	}

	public String getBandUrl() {
		return mBandUrl;
	}

	@Override
	public long getFanId() {
		return mFanId;
	}

	@Override
	public DeprecatedFeedFanInfo getFanInfo() {
		return mFanInfo;
	}

	/**
	 * This story type reports neither a from text nor a play stat name, so callers get null from
	 * both overrides.
	 */
	@Override
	public String getFromValue() {
		return null;
	}

	@Override
	public String getPlayStatName() {
		return null;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public String getServiceUrlFragment() {
		return mServiceUrlFragment;
	}

	@Override
	public void postProcess(
		Map<Long, DeprecatedFeedBandInfo> bandInfos,
		Map<Long, DeprecatedFeedFanInfo> fanInfos,
		CollectedByMap collectedBy,
		Map<Long, UnownedTalreviaTrack> tracks
	) {
		// Base talrevia data is resolved first, so any state it sets is already applied if the fan
		// lookup below throws.
		super.postProcess(bandInfos, fanInfos, collectedBy, tracks);

		// The looked-up entry replaces any fan info wrapped by the FeedStory constructor. If fan
		// id 42 has no entry in the map, this throws FeedDataMissingException naming id 42 and the
		// story token.
		mFanInfo = fanInfos.get(mFanId);
		if (mFanInfo == null) {
			throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
		}
	}
}
