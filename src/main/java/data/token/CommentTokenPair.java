/*
 * Holds a MessageToken together with a CommentToken. Both are public final fields set once in the
 * constructor, and only the message token has a getter.
 */
package data.token;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

public class CommentTokenPair {

  public final MessageToken messageToken;
  public final CommentToken commentToken;

  public CommentTokenPair( MessageToken messageToken, CommentToken commentToken ) {
    this.messageToken = messageToken;
    this.commentToken = commentToken;
  }

  public MessageToken getMessageToken() {
    return messageToken;
  }
}
