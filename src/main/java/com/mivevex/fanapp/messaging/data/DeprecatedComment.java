/*
 * Deprecated comment record filled by Gson: text, fan identity, story link, seen flags and a token
 * read through CommentToken's type adapter. The date arrives in seconds and is converted to
 * milliseconds on request. For equals and hashCode, identity is the comment ID alone. The copy
 * constructor duplicates every field, and the token reference is shared rather than copied.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.shared.data.CommentToken;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

@Deprecated
public class DeprecatedComment {
  private String mComment;
  private String mFanName;
  private long mFanId;
  private long mFanImageId;
  private long mStoryId;
  /**
   * Gson fills this from either "comment_id" or "fsc_id" when reading, and writes it under
   * "comment_id".
   */
  private @SerializedName(alternate = "fsc_id", value = "comment_id") long mId;
  private String mStoryType;
  private boolean mLinkedArtist;
  private @JsonAdapter(CommentToken.TokenTypeAdapter.class) CommentToken mToken;
  private String mFanUsername;
  private boolean mAckWhenSeen;
  private boolean mSeen;
  /**
   * Whole seconds, read from the JSON key "comment_date"; see getCommentDateMillis.
   */
  private @SerializedName("comment_date")  long mCommentDateSeconds;

  private DeprecatedComment() {}

  public DeprecatedComment(DeprecatedComment sourceComment) {
    this.mId = sourceComment.mId;
    this.mComment = sourceComment.mComment;
    this.mCommentDateSeconds = sourceComment.mCommentDateSeconds;
    this.mFanId = sourceComment.mFanId;
    this.mFanImageId = sourceComment.mFanImageId;
    this.mFanName = sourceComment.mFanName;
    this.mFanUsername = sourceComment.mFanUsername;
    this.mLinkedArtist = sourceComment.mLinkedArtist;
    this.mStoryId = sourceComment.mStoryId;
    this.mStoryType = sourceComment.mStoryType;
    // Shares the same CommentToken object with the source comment.
    this.mToken = sourceComment.mToken;
    this.mSeen = sourceComment.mSeen;
    this.mAckWhenSeen = sourceComment.mAckWhenSeen;
  }


  @Override
  public boolean equals(Object obj) {
    // Compares by ID only, so differing copies of one comment still match.
    return obj instanceof DeprecatedComment && ((DeprecatedComment)obj).getId() == getId();
  }

  public long getCommentDateMillis() {
    // The long field makes the product a long, so 1,500 seconds gives 1,500,000 ms without int
    // overflow.
    return 1000 * mCommentDateSeconds;
  }

  public long getCommentDateSeconds() {
    return mCommentDateSeconds;
  }

  public String getCommentText() {
    return mComment;
  }

  public String getFanDisplayName() {
    // Falls back to the username when StringUtils.isEmpty reports the fan name as empty.
    return StringUtils.isEmpty(getFanName()) ? getFanUsername() : getFanName();
  }

  public long getFanId() {
    return mFanId;
  }

  public long getFanImageId() {
    return mFanImageId;
  }

  public String getFanName() {
    return mFanName;
  }

  public String getFanUsername() {
    return mFanUsername;
  }

  public long getId() {
    return mId;
  }

  public String getStoryType() {
    return mStoryType;
  }

  public CommentToken getToken() {
    return mToken;
  }

  public boolean hasAckWhenSeenFlag() {
    return mAckWhenSeen;
  }

  public boolean hasBeenSeen() {
    return mSeen;
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(getClass(), getId());
  }

  public boolean isLinkedArtist() {
    return mLinkedArtist;
  }
}
