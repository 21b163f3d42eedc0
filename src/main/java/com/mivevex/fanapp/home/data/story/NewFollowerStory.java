/*
 * Holds a story about a new follower: the follower's fan id and their fan info. A FeedStory source
 * supplies both values, while a StoryDTO supplies only the id. postProcess resolves the fan info
 * from a map keyed by that id, and getFromValue builds its text from the resolved username.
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
 * A story about a new follower.
 */
@StoryType("nf")
public class NewFollowerStory extends BaseStory implements FanStory {
	private long mFanId;
	private transient DeprecatedFeedFanInfo mFanInfo;

	public NewFollowerStory(FeedStory source) {
		super(source);
		mFanId = source.getFanID();
		mFanInfo = new DeprecatedFeedFanInfo(source.getFanInfo());
	}

	/**
	 * Fan info stays null here, so getFromValue returns null until postProcess has run.
	 */
	public NewFollowerStory(StoryDTO dto) {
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
		// The text is built from the follower's username only when fan info is present. Otherwise
		// the result is null.
		return (mFanInfo != null) ? StatText.getFeedNewFollowerText(mFanInfo.getUsername()) : null;
	}

	@Override
	public void postProcess(
		Map<Long, DeprecatedFeedBandInfo> bandInfos,
		Map<Long, DeprecatedFeedFanInfo> fanInfos,
		CollectedByMap collectedBy,
		Map<Long, UnownedTalreviaTrack> tracks
	) {
		// If the fan id has no entry in the map, FeedDataMissingException is thrown and the story
		// is not shown with missing follower data.
		mFanInfo = fanInfos.get(mFanId);
		if (mFanInfo == null) {
			throw new FeedDataMissingException("No fan info with fan id: " + mFanId + " found for story:" + getStoryToken());
		}
	}
}
