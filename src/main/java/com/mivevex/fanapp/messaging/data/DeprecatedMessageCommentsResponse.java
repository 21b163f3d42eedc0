/*
 * Deprecated response holding a list of DeprecatedComment entries, a generated value and a done
 * flag that moreCommentsAvailable reports inverted.
 */
package com.mivevex.fanapp.messaging.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedMessageCommentsResponse extends EmptyResponse  {
  private long mGenerated;
  private boolean mCommentsDone;
  private List<DeprecatedComment> mComments;

  public List<DeprecatedComment> getComments() {
    return mComments;
  }

  public long getGenerated() {
    return mGenerated;
  }

  /**
   * True whenever mCommentsDone is false, including when the flag was never set.
   */
  public boolean moreCommentsAvailable() {
    return !mCommentsDone;
  }
}
