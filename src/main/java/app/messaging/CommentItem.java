package app.messaging;

import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageDetails;

/**
 * A row showing one comment of a message; CommentDividerDecoration draws the date above it.
 */
public interface CommentItem {
  DeprecatedMessageDetails getMessageDetails();

  DeprecatedComment getComment();

  int getCommentIndex();

  /**
   * True when the comment starts a new day, so its date goes above it.
   */
  boolean shouldShowDate();
}
