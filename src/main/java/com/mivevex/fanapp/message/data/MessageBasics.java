/*
 * Holds one band message plus its comment counter and seen state, and answers type questions by
 * comparing mMessageType with the TYPE_ constants. Identity is the message token: equals and
 * hashCode both use getToken, so two instances with the same token match in sets and maps whatever
 * their other fields hold. Dates are kept in seconds and turned into milliseconds on read. The
 * copy constructors build a separate object whose counters and seen state can change without
 * touching the source.
 */
package com.mivevex.fanapp.message.data;

import com.mivevex.fanapp.talrevia.data.StreamingUrls;

import util.StringUtils;

public class MessageBasics {

    /**
     * Type codes are matched against mMessageType with equals; isReleaseStory and isThanksStory
     * read them.
     */
    public static final String TYPE_SUBSCRIPTION_MESSAGE = "sm";

    public static final String TYPE_NEW_RELEASE = "nr";           // new release

    public static final String TYPE_SUBSCRIPTION_THANKS = "st";  // thanks after subscribed

    private long mBandId;
    private long mBandImageId;
    private String mBandName;

    private String mMessage;
    private long mMessageId;

    /**
     * Boxed so that null can mean "not given"; getArtId relies on a null mMessageArtId to fall
     * back to mArtId.
     */
    private Long mMessageImageId;
    private float mMessageImageAspect;
    private Long mMessageArtId;

    private int mNumComments;
    private int mNewCommentCount;
    private long mServiceId;
    private String mMessageType;
    private String mMessageToken;
    private long mMessageDate;
    private VideoInfo mVideoInfo;
    private String mServiceName;
    private Long mSeenDate;

    private boolean mAckWhenSeen;
    private long mFeaturedTrackId;
    private StreamingUrls mStreamingUrl;
    private String mFeaturedTrackTitle;
    private String mTalreviaType;
    private long mTalreviaId;
    private String mItemType;
    private long mItemId;
    private String mArtistName;
    private String mTalreviaTitle;
    private float mFeaturedTrackDuration; // this is in seconds, not milliseconds
    private long mArtId;
    private int mFeaturedTrackNumber;
    private boolean mIsSubscriptionItem;
    private boolean mIsSubscriptionOnly;

    /**
     * Copy constructor.
     *
     * @param toCopy the message to copy
     */
    public MessageBasics(MessageBasics toCopy) {
        // mStreamingUrl is the only field passed through StreamingUrls.copy, and only when it is
        // non-null; every other reference field, such as mVideoInfo, is assigned directly, so both
        // instances share it.
        mBandId = toCopy.mBandId;
        mIsSubscription = toCopy.mIsSubscription;
        mMessage = toCopy.mMessage;
        mMessageId = toCopy.mMessageId;
        mMessageImageId = toCopy.mMessageImageId;
        mMessageArtId = toCopy.mMessageArtId;
        mMessageImageAspect = toCopy.mMessageImageAspect;
        mNumComments = toCopy.mNumComments;
        mNewCommentCount = toCopy.mNewCommentCount;
        mServiceId = toCopy.mServiceId;
        mMessageType = toCopy.mMessageType;
        mMessageToken = toCopy.mMessageToken;
        mMessageDate = toCopy.mMessageDate;
        mVideoInfo = toCopy.mVideoInfo;
        mServiceName = toCopy.mServiceName;
        mSeenDate = toCopy.mSeenDate;
        mAckWhenSeen = toCopy.mAckWhenSeen;
        mFeaturedTrackId = toCopy.mFeaturedTrackId;
        mStreamingUrl = toCopy.mStreamingUrl == null ? null : StreamingUrls.copy(toCopy.mStreamingUrl);
        mFeaturedTrackTitle = toCopy.mFeaturedTrackTitle;
        mTalreviaType = toCopy.mTalreviaType;
        mTalreviaId = toCopy.mTalreviaId;
        mItemType = toCopy.mItemType;
        mItemId = toCopy.mItemId;
        mArtistName = toCopy.mArtistName;
        mTalreviaTitle = toCopy.mTalreviaTitle;
        mFeaturedTrackDuration = toCopy.mFeaturedTrackDuration;
        mArtId = toCopy.mArtId;
        mFeaturedTrackNumber = toCopy.mFeaturedTrackNumber;
        mIsSubscriptionItem = toCopy.mIsSubscriptionItem;
        mIsSubscriptionOnly = toCopy.mIsSubscriptionOnly;
        mBandName = toCopy.mBandName;
        mBandImageId = toCopy.mBandImageId;
    }

    /**
     * Copy constructor that replaces the band image id and band name.
     */
    public MessageBasics(MessageBasics toCopy, long bandImageId, String bandName) {
        // The full copy runs first, so the two assignments below overwrite the copied band image
        // id and band name.
        this(toCopy);
        mBandImageId = bandImageId;
        mBandName = bandName;
    }

    public MessageBasics() {
    }

    private boolean mIsSubscription;

    private float getFeaturedTrackDuration() {
        return mFeaturedTrackDuration;
    }

    public boolean ackWhenSeen() {
        return mAckWhenSeen;
    }

    public void decrementNumComments() {
        // Clamped at zero: a count of 0 goes to -1 and is reset to 0, so extra decrements never
        // make the count negative.
        --mNumComments;
        if (mNumComments < 0) {
            mNumComments = 0;
        }
    }

    @Override
    public boolean equals(Object rhs) {
        // Only the token is compared, and hashCode uses the same token, so the two methods agree
        // on which instances are equal.
        return rhs instanceof MessageBasics && ((MessageBasics) rhs).getToken().equals(getToken());
    }

    public long getArtId() {
        // The message's own art wins: with mMessageArtId 12 the result is 12, and with it null the
        // result is mArtId.
        return mMessageArtId == null ? mArtId : mMessageArtId;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public long getBandId() {
        return mBandId;
    }

    public Long getBandImageId() {
        // The primitive field is boxed on return, so this Long is never null.
        return mBandImageId;
    }

    public String getBandName() {
        return mBandName;
    }

    public int getFeaturedTrackDurationMillis() {
        // Seconds are scaled and truncated toward zero: 3.5 gives 3500, and 2.0004 gives 2000
        // because 2000.4 is cut by the int cast.
        return (int) (getFeaturedTrackDuration() * 1000);
    }

    public long getFeaturedTrackId() {
        return mFeaturedTrackId;
    }

    public int getFeaturedTrackNumber() {
        return mFeaturedTrackNumber;
    }

    public String getFeaturedTrackTitle() {
        return mFeaturedTrackTitle;
    }

    public String getFromValue() {
        return null;
    }

    public long getItemId() {
        return mItemId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public float getMessageImageAspect() {
        return mMessageImageAspect;
    }

    public Long getMessageImageId() {
        return mMessageImageId;
    }

    public int getNumComments() {
        return mNumComments;
    }

    public long getServiceId() {
        return mServiceId;
    }

    public long getStoryDateMillis() {
        // mMessageDate is in seconds; 1000 gives 1,000,000 milliseconds.
        return mMessageDate * 1000;
    }

    public String getStoryType() {
        return mMessageType;
    }

    public StreamingUrls getStreamingUrl() {
        return mStreamingUrl;
    }

    public String getToken() {
        return mMessageToken;
    }

    public long getTalreviaId() {
        return mTalreviaId;
    }

    public String getTalreviaTitle() {
        return mTalreviaTitle;
    }

    public String getTalreviaType() {
        return mTalreviaType;
    }

    public VideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    public boolean hasBeenSeen() {
        // A message counts as seen once it has a seen date, which markSeen sets.
        return mSeenDate != null;
    }

    public boolean hasUnreadActivity() {
        // Only new comments count as unread activity; mNumComments plays no part.
        return mNewCommentCount > 0;
    }

    @Override
    public int hashCode() {
        return getToken().hashCode();
    }

    public void incrementNumComments() {
        ++mNumComments;
    }

    public boolean isNewRelease() {
        // Same answer as isReleaseStory: true only when mMessageType equals TYPE_NEW_RELEASE.
        return isReleaseStory();
    }

    public boolean isReleaseStory() {
        return TYPE_NEW_RELEASE.equals(mMessageType);
    }

    public boolean isSubscriberExclusive() {
        // Reads the same flag as isSubscriptionOnlyRelease.
        return mIsSubscriptionOnly;
    }

    /**
     * True when no service name was given.
     */
    public boolean isSubscriptionDefaultName() {
        return StringUtils.isEmpty(mServiceName);
    }

    public boolean isSubscriptionItem() {
        return mIsSubscriptionItem;
    }

    public boolean isSubscriptionOnlyRelease() {
        return mIsSubscriptionOnly;
    }

    public boolean isThanksStory() {
        return TYPE_SUBSCRIPTION_THANKS.equals(mMessageType);
    }

    public boolean isVideoStory() {
        return mVideoInfo != null;
    }

    public void markSeen() {
        // Stored in seconds, the same unit as mMessageDate. The ack flag is cleared here, as
        // MessageComment.markSeen clears its flag.
        mSeenDate = System.currentTimeMillis() / 1000;
        mAckWhenSeen = false;
    }

}
