/*
 * Pairs a MessageToken with a CommentToken, each fixed at construction. The message token can also
 * be read through getMessageToken, but the comment token only through its field.
 */
package data.token;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

public class MessageCommentTokens {

  public final MessageToken messageToken;
  public final CommentToken commentToken;

  public MessageCommentTokens( MessageToken messageToken, CommentToken commentToken ) {
    this.messageToken = messageToken;
    this.commentToken = commentToken;
  }

  public MessageToken getMessageToken() {
    return messageToken;
  }
}
