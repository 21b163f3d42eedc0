/*
 * Holds a band's inbox message story, such as a new release notice, with its text, image, type,
 * tokens and seen date. Values come from a FeedStory, from a StoryDTO or from another instance.
 * Band info is transient and filled by postProcess from a map keyed by band id. The seen date is
 * stored in seconds. setSeenDateMillis returns a changed copy and leaves the receiver as it was.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A story for a message delivered to the user's inbox, such as a new release.
 */
@StoryType("im")
public class InboxMessageStory extends BaseStory implements BandStory {
	/**
	 * Art ids use 0 when the source had none, so callers test for 0 rather than null.
	 */
	private long mArtId;
	private long mBandId;
	/**
	 * This field is transient, so it is not serialized. A story built from a DTO has null band
	 * info until postProcess sets it.
	 */
	private transient DeprecatedFeedBandInfo mBandInfo;
	private boolean mIsSubscriptionOnly;
	private long mMessageArtId;
	private String mMessage;
	/**
	 * Unlike the art ids, the image id stays boxed, so null means the message has no image.
	 */
	private Long mMessageImageId;
	private String mMessageType;

	@JsonAdapter(MessageToken.TokenTypeAdapter.class)
	private MessageToken mMessageToken;
	/**
	 * The value is stored in seconds under the JSON key seen_date. getSeenDateMillis converts it
	 * to milliseconds on demand.
	 */
	@SerializedName("seen_date")
	private long mSeenDateSeconds;
	private String mServiceName;

	@JsonAdapter(CommentToken.TokenTypeAdapter.class)
	private CommentToken mNewestCommentToken;

	public static final String MESSAGE_TYPE_NEW_RELEASE = "nr";

	public InboxMessageStory(FeedStory source) {
		super(source);
		mBandId = source.getBandID();
		mMessage = source.getMessage();
		mMessageImageId = source.getMessageImageID();
		mMessageType = source.getMessageType();
		mSeenDateSeconds = source.getSeenDate();
		// Both token fields are parsed from their raw source values here, while the DTO
		// constructor receives them already parsed.
		mMessageToken = MessageToken.parse(source.getMessageToken());
		mIsSubscriptionOnly = source.isSubscriptionOnly();
		mServiceName = source.getServiceName();
		// A null art id from the source becomes 0 so that it fits the primitive long field.
		mArtId = source.getArtID() != null ? source.getArtID() : 0;
		mMessageArtId = source.getMessageArtID() != null ? source.getMessageArtID() : 0;
		mNewestCommentToken = CommentToken.parse(source.getNewestCommentToken());
		mBandInfo = new DeprecatedFeedBandInfo(source.getBandInfo());
	}

	/**
	 * Fields are copied by reference, so the copy shares its tokens and band info object with the
	 * original.
	 */
	public InboxMessageStory(InboxMessageStory other) {
		super(other);
		mBandId = other.mBandId;
		mMessage = other.mMessage;
		mMessageImageId = other.mMessageImageId;
		mMessageType = other.mMessageType;
		mSeenDateSeconds = other.mSeenDateSeconds;
		mMessageToken = other.mMessageToken;
		mIsSubscriptionOnly = other.mIsSubscriptionOnly;
		mServiceName = other.mServiceName;
		mArtId = other.mArtId;
		mMessageArtId = other.mMessageArtId;
		mNewestCommentToken = other.mNewestCommentToken;
		mBandInfo = other.mBandInfo;
	}

	/**
	 * Band info is not set here and stays null until postProcess runs.
	 */
	public InboxMessageStory(StoryDTO dto) {
		super(dto);
		mBandId = dto.bandId;
		mMessage = dto.message;
		mMessageImageId = dto.messageImageId;
		mMessageType = dto.messageType;
		mSeenDateSeconds = dto.seenDateSeconds;
		mMessageToken = dto.messageToken;
		mIsSubscriptionOnly = dto.isSubscriptionOnly;
		mServiceName = dto.serviceName;
		mArtId = dto.artId;
		mMessageArtId = dto.messageArtId;
		mNewestCommentToken = dto.newestCommentToken;
	}

	public long getArtId() {
		return mArtId;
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
	public String getFromValue() {
		return null;
	}

	public String getMessage() {
		return mMessage;
	}

	public long getMessageArtId() {
		return mMessageArtId;
	}

	public Long getMessageImageId() {
		return mMessageImageId;
	}

	public MessageToken getMessageToken() {
		return mMessageToken;
	}

	public String getMessageType() {
		return mMessageType;
	}

	public CommentToken getNewestCommentToken() {
		return mNewestCommentToken;
	}

	/**
	 * Seconds are multiplied by 1000, so a stored 1500 gives 1,500,000. The long arithmetic keeps
	 * real timestamps in range.
	 */
	public long getSeenDateMillis() {
		return mSeenDateSeconds * 1000;
	}

	public long getSeenDateSeconds() {
		return mSeenDateSeconds;
	}

	public String getServiceName() {
		return mServiceName;
	}

	/**
	 * Calling equals on the constant means a null message type gives false instead of throwing.
	 */
	public boolean isNewRelease() {
		return MESSAGE_TYPE_NEW_RELEASE.equals(mMessageType);
	}

	public boolean isSubscriptionOnly() {
		return mIsSubscriptionOnly;
	}

	@Override
	public void postProcess(
		Map<Long, DeprecatedFeedBandInfo> bandInfos,
		Map<Long, DeprecatedFeedFanInfo> fanInfos,
		CollectedByMap collectedBy,
		Map<Long, UnownedTalreviaTrack> tracks
	) {
		// Only the band info map is read. If no entry matches the band id,
		// FeedDataMissingException is thrown with the id and the story token.
		mBandInfo = bandInfos.get(mBandId);
		if (mBandInfo == null) {
			throw new FeedDataMissingException("No band info with id: " + mBandId + " found for story:" + getStoryToken());
		}
	}

	/**
	 * Creates a copy of this object with the given seen date.
	 */
	public InboxMessageStory setSeenDateMillis(long seenDateMillis) {
		// The copy constructor keeps this instance unchanged. Integer division drops the
		// sub-second part, so 1,234,567 ms is stored as 1234 s and reads back through
		// getSeenDateMillis as 1,234,000.
		InboxMessageStory out = new InboxMessageStory(this);
		out.mSeenDateSeconds = seenDateMillis / 1000;
		return out;
	}
}
