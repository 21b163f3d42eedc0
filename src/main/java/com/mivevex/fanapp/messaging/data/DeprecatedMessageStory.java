/*
 * Holds one message story for the messaging feed as a flat set of fields, filled by JSON
 * deserialization (the token field goes through a Gson type adapter), by converting a FeedStory,
 * or by copying another instance. Identity rests on the message token, because equals and hashCode
 * both go through getStoryToken. Comment-count changes return new copies rather than changing this
 * object, and markAsSeen is the only method that changes an existing instance. Dates and durations
 * are held in seconds and scaled to milliseconds when read.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.StreamingUrls;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import com.google.gson.annotations.JsonAdapter;

import java.util.Map;

import util.StringUtils;

@Deprecated
public class DeprecatedMessageStory implements Story, DeprecatedReleaseTrackDetails
{
	@SuppressWarnings("unused")
	private String mArtistName;
	@SuppressWarnings("unused")
	private long mArtId;
	@SuppressWarnings("unused")
	private long mBandId;
	@SuppressWarnings("unused")
	private String mFeaturedTrackTitle;
	@SuppressWarnings("unused")
	private int mFeaturedTrackNumber;
	@SuppressWarnings("unused")
	private long mFeaturedTrackId;
	/**
	 * Seconds as a float, for example 183.5; getFeaturedTrackDurationMillis turns it into whole
	 * milliseconds.
	 */
	@SuppressWarnings("unused")
	private float mFeaturedTrackDuration; // decimal seconds
	@SuppressWarnings("unused")
	private long mItemId;
	@SuppressWarnings("unused")
	private String mItemType;
	@SuppressWarnings("unused")
	private String mMessage;
	/**
	 * Boxed so that a missing value stays null, which makes getArtId fall back to mArtId.
	 */
	@SuppressWarnings("unused")
	private Long mMessageArtId;
	@SuppressWarnings("unused")
	private Long mMessageImageId; // nullable
	@SuppressWarnings("unused")
	private float mMessageImageAspect;
	@SuppressWarnings("unused")
	private long mMessageId;
	@SuppressWarnings("unused")
	private long mMessageDate; // seconds since epoch; convert to millis for storyDateMillis
	@SuppressWarnings("unused")
	private String mMessageType;

	/**
	 * Parsed into a Token by the named adapter rather than stored as raw text; it is both the
	 * story token and the release token, and equals and hashCode depend on it.
	 */
	@JsonAdapter(MessageToken.TokenTypeAdapter.class)
	private Token mMessageToken;

	@SuppressWarnings("unused")
	private int mNewCommentCount;
	@SuppressWarnings("unused")
	private int mNumComments;
	@SuppressWarnings("unused")
	private String mServiceName; // name of sub
	@SuppressWarnings("unused")
	private long mServiceId; // id of sub
	@SuppressWarnings("unused")
	private StreamingUrls mStreamingUrl;
	@SuppressWarnings("unused")
	private String mTalreviaTitle;
	@SuppressWarnings("unused")
	private String mTalreviaType;
	@SuppressWarnings("unused")
	private long mTalreviaId;
	@SuppressWarnings("unused")
	private DeprecatedVideoInfo mVideoInfo; // For a video, the media is found here
	@SuppressWarnings("unused")
	private long mBandImageId;
	@SuppressWarnings("unused")
	private String mBandName;
	@SuppressWarnings("unused")
	private boolean mIsSubscription;
	@SuppressWarnings("unused")
	private boolean mAckWhenSeen;
	@SuppressWarnings("unused")
	private boolean mIsSubscriptionItem;
	@SuppressWarnings("unused")
	private boolean mIsSubscriptionOnly;

	// Not part of story infrastructure - an app state variable
	private boolean hasBeenSeen;

	// when we want to know if story is a "new release" we look for messages of this type
	private static final String MESSAGE_TYPE_RELEASE = "nr";

	/**
	 * Empty constructor used when fields are filled by deserialization; every field keeps its Java
	 * default until then.
	 */
	public DeprecatedMessageStory()
	{
	}

	/**
	 * Maps a FeedStory field by field; note that mIsSubscription and mIsSubscriptionOnly are both
	 * taken from isSubscriptionOnly.
	 */
	public DeprecatedMessageStory(FeedStory s)
	{
		mArtId = s.getArtID();
		mArtistName = s.getArtist();
		mBandId = s.getBandID();
		mBandName = s.getBandName();
		// Dereferences the band info directly, so the source story must carry band info.
		mBandImageId = s.getBandInfo().getImageID();
		mIsSubscription = s.isSubscriptionOnly();
		mFeaturedTrackTitle = s.getFeaturedTrackTitle();
		mFeaturedTrackNumber = s.getFeaturedTrackNumber();
		// A null featured track ID becomes 0 because the field is a primitive long.
		mFeaturedTrackId = s.getFeaturedTrackID() == null ? 0 : s.getFeaturedTrackID();
		mFeaturedTrackDuration = s.getFeaturedTrackDuration();
		mItemId = s.getItemID();
		mItemType = s.getItemType();
		mMessage = s.getMessage();
		mMessageArtId = s.getMessageArtID();
		mMessageImageId = s.getMessageImageID(); // nullable
		// The aspect is unboxed here, so the source must supply a non-null value.
		mMessageImageAspect = s.getMessageImageAspect().floatValue();
		mMessageId = s.getMessageID();
		mMessageDate = s.getMessageDate(); // seconds since epoch; convert to millis for storyDateMillis
		mMessageType = s.getMessageType();
		// The source token is text and is parsed into a Token here, matching what the JSON adapter
		// produces.
		mMessageToken = MessageToken.parse(s.getMessageToken());
		mNewCommentCount = s.getNewCommentCount();
		mNumComments = s.getNumComments();
		mServiceName = s.getServiceName(); // name of sub
		mServiceId = s.getServiceID(); // id of sub
		// Only the audio stream URL is known from a FeedStory; the second StreamingUrls argument
		// is left null.
		mStreamingUrl = new StreamingUrls(s.getAudioStreamURL(), null);
		mTalreviaTitle = s.getTalreviaTitle();
		mTalreviaType = s.getTalreviaType();
		mTalreviaId = s.getTalreviaID();
		// Wraps the source video info only when present, so isVideoStory stays false for non-video
		// stories.
		mVideoInfo = s.getVideoInfo() == null ? null : new DeprecatedVideoInfo(s.getVideoInfo());
		mAckWhenSeen = s.getAckWhenSeen();
		mIsSubscriptionItem = s.isSusbscriptionItem();
		mIsSubscriptionOnly = s.isSubscriptionOnly();
	}

	/**
	 * Copies every field except mBandName and hasBeenSeen; the video info reference is shared,
	 * while the streaming URLs are copied through StreamingUrls.copy.
	 */
	public DeprecatedMessageStory(DeprecatedMessageStory story)
	{
		mBandId = story.mBandId;
		mIsSubscription = story.mIsSubscription;
		mMessage = story.mMessage;
		mMessageId = story.mMessageId;
		mMessageImageId = story.mMessageImageId;
		mMessageArtId = story.mMessageArtId;
		mMessageImageAspect = story.mMessageImageAspect;
		mNumComments = story.mNumComments;
		mNewCommentCount = story.mNewCommentCount;
		mServiceId = story.mServiceId;
		mMessageType = story.mMessageType;
		mMessageToken = story.mMessageToken;
		mMessageDate = story.mMessageDate;
		mVideoInfo = story.mVideoInfo;
		mServiceName = story.mServiceName;
		mAckWhenSeen = story.mAckWhenSeen;
		mFeaturedTrackId = story.mFeaturedTrackId;
		mStreamingUrl = story.mStreamingUrl == null ? null : StreamingUrls.copy(story.mStreamingUrl);
		mFeaturedTrackTitle = story.mFeaturedTrackTitle;
		mTalreviaType = story.mTalreviaType;
		mTalreviaId = story.mTalreviaId;
		mItemType = story.mItemType;
		mItemId = story.mItemId;
		mArtistName = story.mArtistName;
		mTalreviaTitle = story.mTalreviaTitle;
		mFeaturedTrackDuration = story.mFeaturedTrackDuration;
		mArtId = story.mArtId;
		mFeaturedTrackNumber = story.mFeaturedTrackNumber;
		mIsSubscriptionItem = story.mIsSubscriptionItem;
		mIsSubscriptionOnly = story.mIsSubscriptionOnly;
		mBandImageId = story.mBandImageId;
	}

	/**
	 * Used by the comment-count methods to carry the band image and name across, since the plain
	 * copy constructor leaves mBandName null.
	 */
	public DeprecatedMessageStory(DeprecatedMessageStory story, long bandImageId, String bandName)
	{
		this(story);
		mBandImageId = bandImageId;
		mBandName = bandName;
	}

	private float getFeaturedTrackDuration()
	{
		return mFeaturedTrackDuration;
	}

	/**
	 * Returns a new copy with one fewer comment and leaves this story unchanged; a count of 0 goes
	 * to -1 and is clamped back to 0.
	 */
	public DeprecatedMessageStory decrementNumComments()
	{
		DeprecatedMessageStory decrementedStory = new DeprecatedMessageStory(this, mBandImageId, mBandName);
		if (--decrementedStory.mNumComments < 0)
		{
			decrementedStory.mNumComments = 0;
		}
		return decrementedStory;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the tokens are compared, so a copy with a different comment count still equals its
		// source.
		return obj instanceof DeprecatedMessageStory && ((DeprecatedMessageStory) obj).getStoryToken().equals(getStoryToken());
	}

	@Override
	public long getArtId()
	{
		// Prefers the message's own art; when mMessageArtId is null, the release art ID is used
		// instead.
		return mMessageArtId == null ? mArtId : mMessageArtId;
	}

	@Override
	public String getArtistName()
	{
		return mArtistName;
	}

	@Override
	public long getBandId()
	{
		return mBandId;
	}

	public long getBandImageId()
	{
		return mBandImageId;
	}

	public String getBandName()
	{
		return mBandName;
	}

	@Override
	public int getFeaturedTrackDurationMillis()
	{
		// Scales seconds to milliseconds and truncates, so 183.5 becomes 183500 and 0.0004 becomes
		// 0.
		return (int) (getFeaturedTrackDuration() * 1000);
	}

	@Override
	public long getFeaturedTrackId()
	{
		return mFeaturedTrackId;
	}

	@Override
	public int getFeaturedTrackNumber()
	{
		return mFeaturedTrackNumber;
	}

	@Override
	public String getFeaturedTrackTitle()
	{
		return mFeaturedTrackTitle;
	}

	@Override
	public String getFromValue()
	{
		// Message stories have no sender value, so this is always null.
		return null;
	}

	public long getItemId()
	{
		return mItemId;
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public long getMessageId()
	{
		return mMessageId;
	}

	public float getMessageImageAspect()
	{
		return mMessageImageAspect;
	}

	public Long getMessageImageId()
	{
		return mMessageImageId;
	}

	public int getNumComments()
	{
		return mNumComments;
	}

	@Override
	public Token getReleaseToken()
	{
		return this.mMessageToken;
	}

	public long getServiceId()
	{
		return mServiceId;
	}

	@Override
	public long getStoryDateMillis()
	{
		// The stored date is in seconds, so 1500000000 becomes 1500000000000 milliseconds.
		return mMessageDate * 1000;
	}

	@Override
	public Token getStoryToken()
	{
		return mMessageToken;
	}

	@Override
	public String getStoryType()
	{
		return mMessageType;
	}

	@Override
	public StreamingUrls getStreamingUrl()
	{
		return mStreamingUrl;
	}

	@Override
	public long getTalreviaId()
	{
		return mTalreviaId;
	}

	@Override
	public String getTalreviaTitle()
	{
		return mTalreviaTitle;
	}

	@Override
	public String getTalreviaType()
	{
		return mTalreviaType;
	}

	public DeprecatedVideoInfo getVideoInfo()
	{
		return mVideoInfo;
	}

	@Override
	public boolean hasAckWhenSeenFlag()
	{
		return mAckWhenSeen;
	}

	@Override
	public boolean hasBeenSeen()
	{
		return hasBeenSeen;
	}

	public boolean hasUnreadActivity()
	{
		// True when the server reported at least one new comment; mNumComments is not consulted.
		return mNewCommentCount > 0;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, since both are built on the story token alone.
		return getStoryToken().hashCode();
	}

	/**
	 * Returns a new copy with one more comment, keeping the band image and name, and leaves this
	 * story unchanged.
	 */
	public DeprecatedMessageStory incrementNumComments()
	{
		DeprecatedMessageStory incrementedStory = new DeprecatedMessageStory(this, mBandImageId, mBandName);
		incrementedStory.mNumComments++;
		return incrementedStory;
	}

	@Override
	public boolean isNewRelease()
	{
		// A message story counts as a new release exactly when its type is the release type.
		return isReleaseStory();
	}

	public boolean isReleaseStory()
	{
		return MESSAGE_TYPE_RELEASE.equals(mMessageType);
	}

	public boolean isSubscriberExclusive()
	{
		return mIsSubscriptionOnly;
	}

	public boolean isSubscriptionDefaultName()
	{
		// An empty or missing service name means the subscription has no custom name.
		return StringUtils.isEmpty(mServiceName);
	}

	public boolean isSubscriptionItem()
	{
		return mIsSubscriptionItem;
	}

	public boolean isSubscriptionOnlyRelease()
	{
		return mIsSubscriptionOnly;
	}

	public boolean isThanksStory()
	{
		// Matches the thanks message type by its literal code, as isReleaseStory does with
		// MESSAGE_TYPE_RELEASE.
		return "st".equals(mMessageType);
	}

	public boolean isVideoStory()
	{
		return mVideoInfo != null;
	}

	@Override
	public void markAsSeen()
	{
		hasBeenSeen = true;
	}

	/**
	 * Does nothing: this story gets its band data through its constructors rather than from the
	 * lookup maps.
	 */
	@Override
	public void postProcess(Map<Long, DeprecatedFeedBandInfo> bandLookup, Map<Long, DeprecatedFeedFanInfo> fanLookup, CollectedByMap collectedByMap, Map<Long, UnownedTalreviaTrack> trackDataMap)
	{
	}
}
