/*
 * Deprecated message details whose @Override getters supply the DeprecatedReleaseTrackDetails view
 * of the featured track and release. Timestamps and the track duration are stored in seconds and
 * exposed in milliseconds. Comment state changes by returning copies: allCommentsLoaded and
 * setComments both go through the copy constructor, then overwrite mCommentsHead or mCommentsDone
 * on the new instance. The token is typed as Token but read through MessageToken's adapter, and
 * both copy paths cast it back to MessageToken.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.fanapp.talrevia.data.StreamingUrls;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

@Deprecated
public class DeprecatedMessageDetails implements DeprecatedReleaseTrackDetails {
  private long mMessageId;
  private String mMessageType;
  private String mMessage;
  private long mMessageDate;
  private long mSeenDate;
  private long mMessageImageId;
  private List<DeprecatedComment> mCommentsHead;
  private long mBandId;
  private long mFeaturedTrackId;
  private long mTalreviaId;
  private String mTalreviaType;
  private long mItemId;
  private String mItemType;
  private boolean mIsSubscriptionItem;
  private String mFeaturedTrackTitle;
  private long mArtId;
  private boolean mCommentsDone;
  /**
   * allCommentsLoaded and setComments cast this to MessageToken, so they expect a token of that
   * type here.
   */
  private @JsonAdapter(MessageToken.TokenTypeAdapter.class) Token mToken;
  private boolean mIsSubscriptionOnly;
  private String mArtistName;
  private String mTalreviaTitle;
  private float mFeaturedTrackDuration;
  private StreamingUrls mStreamingUrl;
  private String mServiceName;
  private long mServiceId;
  /**
   * A raw long, so getArtistImageId passes 0 through unchanged instead of mapping it to null.
   */
  private long mArtistImageId;
  private long mSubscriptionId;
  private int mFeaturedTrackNumber;
  /**
   * A non-null value marks a video story and makes hasImage return false.
   */
  private DeprecatedVideoInfo mVideoInfo;

  private DeprecatedMessageDetails() {}

  /**
   * Copies every field from details and uses the given token in place of the source's. Each
   * comment is rebuilt with DeprecatedComment's copy constructor into a new list, and a null
   * source list becomes an empty one, so the copy's head is never null.
   */
  public DeprecatedMessageDetails(DeprecatedMessageDetails details, MessageToken token) {
    this.mMessage = details.mMessage;
    if (details.mCommentsHead != null) {
      this.mCommentsHead = new ArrayList<DeprecatedComment>(details.mCommentsHead.size());
      for (DeprecatedComment comment : details.mCommentsHead) {
        this.mCommentsHead.add(new DeprecatedComment(comment));
      }
    }
    else {
      this.mCommentsHead = new ArrayList<DeprecatedComment>();
    }
    this.mBandId = details.mBandId;
    this.mMessageDate = details.mMessageDate;
    this.mMessageId = details.mMessageId;
    this.mMessageImageId = details.mMessageImageId;
    this.mMessageType = details.mMessageType;
    this.mSeenDate = details.mSeenDate;
    this.mServiceId = details.mServiceId;
    this.mSubscriptionId = details.mSubscriptionId;
    this.mCommentsDone = details.mCommentsDone;
    // copy runs only when the source has a video, so null stays null.
    this.mVideoInfo = (details.mVideoInfo == null) ? null : DeprecatedVideoInfo.copy(details.mVideoInfo);
    this.mIsSubscriptionOnly = details.mIsSubscriptionOnly;
    this.mServiceName = details.mServiceName;
    this.mFeaturedTrackId = details.mFeaturedTrackId;
    // StreamingUrls.copy is called only on a non-null value.
    this.mStreamingUrl = details.mStreamingUrl != null ? StreamingUrls.copy(details.mStreamingUrl) : null;
    this.mFeaturedTrackTitle = details.mFeaturedTrackTitle;
    this.mTalreviaType = details.mTalreviaType;
    this.mTalreviaId = details.mTalreviaId;
    this.mItemType = details.mItemType;
    this.mItemId =  details.mItemId;
    this.mArtistName = details.mArtistName;
    this.mArtistImageId = details.mArtistImageId;
    this.mTalreviaTitle = details.mTalreviaTitle;
    this.mFeaturedTrackDuration = details.mFeaturedTrackDuration;
    this.mArtId = details.mArtId;
    this.mFeaturedTrackNumber = details.mFeaturedTrackNumber;
    this.mIsSubscriptionItem = details.mIsSubscriptionItem;
    this.mToken = token;
  }

  /**
   * Only allCommentsLoaded uses this; the copy runs first, so commentsDone replaces the flag it
   * copied.
   */
  private DeprecatedMessageDetails(DeprecatedMessageDetails details, MessageToken token, boolean commentsDone) {
    this(details, token);
    this.mCommentsDone = commentsDone;
  }

  public static final String MESSAGE_CLASS_BULK = "b";
  public static final String MESSAGE_CLASS_DIRECT = "d";

  /**
   * Private; other classes get the duration through getFeaturedTrackDurationMillis.
   */
  private float getFeaturedTrackDuration() {
    return mFeaturedTrackDuration;
  }

  public DeprecatedMessageDetails allCommentsLoaded() {
    // Fails fast with UnsupportedOperationException when no token is held, leaving this instance
    // unchanged.
    if (mToken == null) {
      throw new UnsupportedOperationException("Token must be set for the message details.");
    }
    return new DeprecatedMessageDetails(this, (MessageToken)mToken, true);
  }

  @Override
  public long getArtId() {
    return mArtId;
  }

  public long getArtistImageId() {
    return mArtistImageId;
  }

  @Override
  public String getArtistName() {
    return mArtistName;
  }

  @Override
  public long getBandId() {
    return mBandId;
  }

  public List<DeprecatedComment> getCommentsHead() {
    return mCommentsHead;
  }

  @Override
  public int getFeaturedTrackDurationMillis() {
    // Converts seconds to milliseconds, and the cast truncates toward zero: 3.5f gives 3500, and
    // 2.0004f gives 2000.
    return (int)(getFeaturedTrackDuration() * 1000.0F);
  }

  @Override
  public long getFeaturedTrackId() {
    return mFeaturedTrackId;
  }

  @Override
  public int getFeaturedTrackNumber() {
    return mFeaturedTrackNumber;
  }

  @Override
  public String getFeaturedTrackTitle() {
    return mFeaturedTrackTitle;
  }

  public long getItemId() {
    return mItemId;
  }

  public String getItemType() {
    return mItemType;
  }

  /**
   * Returns the first linked-artist comment in list order, or null when the head is null, empty or
   * has none.
   */
  public DeprecatedComment getLatestArtistComment() {
    if (mCommentsHead == null) {
      return null;
    }
    for (DeprecatedComment comment : mCommentsHead) {
      if (comment.isLinkedArtist())
        return comment;
    }
    return null;
  }

  public String getMessage() {
    return mMessage;
  }

  public long getMessageDateMillis() {
    // Converts seconds to milliseconds in long arithmetic: 90 gives 90,000.
    return mMessageDate * 1000;
  }

  public long getMessageId() {
    return mMessageId;
  }

  public long getMessageImageId() {
    return mMessageImageId;
  }

  public String getMessageType() {
    return mMessageType;
  }

  public String getPlayStatName() {
    return null;
  }

  @Override
  public Token getReleaseToken() {
    // Returns the same token as getToken.
    return mToken;
  }

  public long getSeenDateMillis() {
    // Uses the same seconds-to-milliseconds step as getMessageDateMillis.
    return 1000 * mSeenDate;
  }

  public long getServiceId() {
    return mServiceId;
  }

  @Override
  public StreamingUrls getStreamingUrl() {
    return mStreamingUrl;
  }

  public long getSubscriptionId() {
    return mSubscriptionId;
  }

  public Token getToken() {
    return mToken;
  }

  @Override
  public long getTalreviaId() {
    return mTalreviaId;
  }

  @Override
  public String getTalreviaTitle() {
    return mTalreviaTitle;
  }

  @Override
  public String getTalreviaType() {
    return mTalreviaType;
  }

  public DeprecatedVideoInfo getVideoInfo() {
    return mVideoInfo;
  }

  public boolean hasImage() {
    // A video story never reports an image; otherwise any positive mMessageImageId counts, and 0
    // means none.
    return !isVideoStory() && mMessageImageId > 0;
  }

  public boolean haveAllCommentsBeenLoaded() {
    return mCommentsDone;
  }

  @Override
  public boolean isNewRelease() {
    // 0 and negative IDs do not count as a new release.
    return (mTalreviaId > 0);
  }

  public boolean isSubscriberExclusive() {
    return mIsSubscriptionOnly;
  }

  public boolean isSubscriptionDefaultName() {
    return StringUtils.isEmpty(mServiceName);
  }

  public boolean isSubscriptionItem() {
    return mIsSubscriptionItem;
  }

  public boolean isVideoStory() {
    return mVideoInfo != null;
  }

  public DeprecatedMessageDetails setComments(boolean haveAllCommentsBeenLoaded, List<DeprecatedComment> comments) {
    // Works even without a token, since null cast to MessageToken stays null. The rebuilt comment
    // list is then replaced by the caller's list itself, so the result shares that list with the
    // caller.
    DeprecatedMessageDetails details = new DeprecatedMessageDetails(this, (MessageToken)getToken());
    details.mCommentsHead = comments;
    details.mCommentsDone = haveAllCommentsBeenLoaded;
    return details;
  }
}
