/*
 * Response extending EmptyResponse whose getComment returns the single MessageComment it holds.
 */
package com.mivevex.fanapp.message.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class PostCommentResponse extends EmptyResponse {
  private MessageComment mComment;
  private long mGenerated;

  public MessageComment getComment() {
    return mComment;
  }
}
