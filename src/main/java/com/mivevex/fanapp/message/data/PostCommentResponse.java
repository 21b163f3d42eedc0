package com.mivevex.fanapp.message.data;

import api.EmptyResponse;

/**
 * Wraps the posted comment. mGenerated has no getter.
 */
public class PostCommentResponse extends EmptyResponse {
  private MessageComment mComment;
  private long mGenerated;

  public MessageComment getComment() {
    return mComment;
  }
}
