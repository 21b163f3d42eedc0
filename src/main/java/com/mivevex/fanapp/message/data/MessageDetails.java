/*
 * Holds one message's details, including its comment head, featured track, release and video data.
 * Changes to comment state come back as new copies rather than edits in place. The copy
 * constructor is the hub: allCommentsLoaded and setComments both build on it, then overwrite the
 * comment fields of the new instance. A copy rebuilds the comment list and VideoInfo, while
 * strings, boxed numbers and the token are shared by reference. Apart from the constructors,
 * markSeen is the only method that changes the fields of an existing instance.
 */
package com.mivevex.fanapp.message.data;

import com.mivevex.fanapp.talrevia.data.StreamingUrls;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class MessageDetails {
  private long bandID;
  private long messageID;
  private String messageType;
  private String messageClass;
  private String message;
  private long messageDate;
  private long seenDate;
  private boolean ackWhenSeen;
  /**
   * Boxed so absence can be null; hasImage treats null, zero and negative IDs alike as no image.
   */
  private Long messageImageID;
  private Double messageImageAspect;
  /**
   * A non-null value is what marks the message as a video story, see isVideoStory.
   */
  private VideoInfo videoInfo;
  private boolean isSubscriptionItem;
  private boolean isSubscriptionOnly;
  private long subscriptionID;
  private long serviceID;
  private String serviceName;
  /**
   * Can be null on instances not built by the copy constructor, which is why
   * getLatestArtistComment checks for null; copies always get a list, empty when the source had
   * none.
   */
  private List<MessageComment> commentsHead;
  private boolean commentsDone;
  private long featuredTrackID;
  private String featuredTrackTitle;
  private float featuredTrackDuration;
  private int featuredTrackNumber;
  private StreamingUrls streamingUrl;
  private String talreviaType;
  private long talreviaID;
  private String talreviaTitle;
  private String itemType;
  private long itemID;
  private String artistName;
  private Long artistImageID;
  private long artID;
  private String messageToken;

  private MessageDetails() {}

  public static final String MESSAGE_CLASS_BULK = "b";
  public static final String MESSAGE_CLASS_DIRECT = "d";

  /**
   * Copies every field from src but takes the token from the argument, ignoring src's own token.
   * Each comment is rebuilt with MessageComment's copy constructor into a new list sized to the
   * source, so adding or removing comments on the copy leaves src's list untouched.
   */
  public MessageDetails(MessageDetails src, String token) {
    this.bandID = src.bandID;
    this.messageID = src.messageID;
    this.messageType = src.messageType;
    this.messageClass = src.messageClass;
    this.message = src.message;
    this.messageDate = src.messageDate;
    this.seenDate = src.seenDate;
    this.ackWhenSeen = src.ackWhenSeen;
    this.messageImageID = src.messageImageID;
    this.messageImageAspect = src.messageImageAspect;
    // VideoInfo.copy duplicates all seven fields into a new object; a null source stays null.
    this.videoInfo = src.videoInfo == null ? null : VideoInfo.copy(src.videoInfo);
    this.isSubscriptionItem = src.isSubscriptionItem;
    this.isSubscriptionOnly = src.isSubscriptionOnly;
    this.subscriptionID = src.subscriptionID;
    this.serviceID = src.serviceID;
    this.serviceName = src.serviceName;
    if (src.commentsHead != null) {
      this.commentsHead = new ArrayList<MessageComment>(src.commentsHead.size());
      for (MessageComment comment : src.commentsHead) {
        this.commentsHead.add(new MessageComment(comment));
      }
    }
    else {
      // Turns a missing comment head into an empty list, so a copy never holds null here.
      this.commentsHead = new ArrayList<MessageComment>();
    }
    this.commentsDone = src.commentsDone;
    this.featuredTrackID = src.featuredTrackID;
    this.featuredTrackTitle = src.featuredTrackTitle;
    this.featuredTrackDuration = src.featuredTrackDuration;
    this.featuredTrackNumber = src.featuredTrackNumber;
    this.streamingUrl = src.streamingUrl != null ? StreamingUrls.copy(src.streamingUrl) : null;
    this.talreviaType = src.talreviaType;
    this.talreviaID = src.talreviaID;
    this.talreviaTitle = src.talreviaTitle;
    this.itemType = src.itemType;
    this.itemID = src.itemID;
    this.artistName = src.artistName;
    this.artistImageID = src.artistImageID;
    this.artID = src.artID;
    this.messageToken = token;
  }

  /**
   * Used only by allCommentsLoaded; the full copy runs first, then commentsDone replaces the flag
   * copied from src.
   */
  private MessageDetails(MessageDetails src, String token, boolean allCommentsLoaded) {
    this(src, token);
    this.commentsDone = allCommentsLoaded;
  }

  /** Returns a copy of these details flagged as having all comments loaded. */
  public MessageDetails allCommentsLoaded() {
    // The flagged copy reuses this token, so a null token fails fast with
    // UnsupportedOperationException; the receiver itself is never changed.
    if (messageToken == null) {
      throw new UnsupportedOperationException("Token must be set for the message details.");
    }
    return new MessageDetails(this, messageToken, true);
  }

  public boolean getAckWhenSeen() {
    return ackWhenSeen;
  }

  public long getArtID() {
    return artID;
  }

  public Long getArtistImageID() {
    // Maps a stored 0 to null, so callers see null for both a missing and a zero ID: 0 gives null,
    // 57 gives 57, null gives null.
    return (artistImageID != null && artistImageID == 0) ? null : artistImageID;
  }

  public String getArtistName() {
    return artistName;
  }

  public long getBandID() {
    return bandID;
  }

  public boolean getCommentsDone() {
    return commentsDone;
  }

  /**
   * Returns the live list, not a copy; changes made through it alter this instance.
   */
  public List<MessageComment> getCommentsHead() {
    return commentsHead;
  }

  public float getFeaturedTrackDuration() {
    return featuredTrackDuration;
  }

  public long getFeaturedTrackID() {
    return featuredTrackID;
  }

  public int getFeaturedTrackNumber() {
    return featuredTrackNumber;
  }

  public String getFeaturedTrackTitle() {
    return featuredTrackTitle;
  }

  public long getItemID() {
    return itemID;
  }

  public String getItemType() {
    return itemType;
  }

  /**
   * Scans the head in list order and returns the first comment whose isLinkedArtist is true, or
   * null when the list is null, empty or has no such comment.
   */
  public MessageComment getLatestArtistComment() {
    if (commentsHead == null) {
      return null;
    }
    for (MessageComment comment : commentsHead) {
      if (comment.isLinkedArtist())
        return comment;
    }
    return null;
  }

  public String getMessage() {
    return message;
  }

  public String getMessageClass() {
    return messageClass;
  }

  public long getMessageDate() {
    return messageDate;
  }

  public long getMessageID() {
    return messageID;
  }

  public Double getMessageImageAspect() {
    return messageImageAspect;
  }

  public Long getMessageImageID() {
    return messageImageID;
  }

  public String getMessageToken() {
    return messageToken;
  }

  public String getMessageType() {
    return messageType;
  }

  public long getSeenDate() {
    return seenDate;
  }

  public long getServiceID() {
    return serviceID;
  }

  public StreamingUrls getStreamingUrl() {
    return streamingUrl;
  }

  public long getSubscriptionID() {
    return subscriptionID;
  }

  /**
   * Returns the same value as getMessageToken.
   */
  public String getToken() {
    return messageToken;
  }

  public long getTalreviaID() {
    return talreviaID;
  }

  public String getTalreviaTitle() {
    return talreviaTitle;
  }

  public String getTalreviaType() {
    return talreviaType;
  }

  public VideoInfo getVideoInfo() {
    return videoInfo;
  }

  public boolean hasImage() {
    // A video story never reports an image, even with a positive messageImageID; otherwise the ID
    // must be non-null and above zero, so 0 or -1 give false.
    return !isVideoStory() && messageImageID != null && messageImageID > 0;
  }

  public boolean haveAllCommentsBeenLoaded() {
    return commentsDone;
  }

  public boolean isNewRelease() {
    // Any positive talreviaID counts as a new release.
    return (talreviaID > 0);
  }

  public boolean isSubscriberExclusive() {
    return isSubscriptionOnly;
  }

  public boolean isSubscriptionDefaultName() {
    // True when StringUtils.isEmpty reports serviceName as empty.
    return StringUtils.isEmpty(serviceName);
  }

  public boolean isSubscriptionItem() {
    return isSubscriptionItem;
  }

  public boolean isVideoStory() {
    return videoInfo != null;
  }

  /**
   * Unlike the comment methods, this changes the instance in place: seenDate becomes the current
   * time in whole seconds, dropping the remainder (5,999 ms gives 5), and ackWhenSeen is cleared.
   */
  public void markSeen() {
    this.seenDate = System.currentTimeMillis() / 1000;
    this.ackWhenSeen = false;
  }

  /**
   * Works without a token, unlike allCommentsLoaded, passing a possibly null token through. The
   * copy's rebuilt comment list is then replaced by the caller's list itself, so the result shares
   * that list with the caller, including null if null is passed.
   */
  public MessageDetails setComments(boolean haveAllCommentsBeenLoaded, List<MessageComment> comments) {
    MessageDetails details = new MessageDetails(this, getToken());
    details.commentsHead = comments;
    details.commentsDone = haveAllCommentsBeenLoaded;
    return details;
  }
}
