/*
 * Wraps a single MessageToken, fixed at construction and readable through the field or
 * getMessageToken.
 */
package data.token;

import com.mivevex.shared.data.MessageToken;

public class MessageTokenHolder {

  public final MessageToken messageToken;

  public MessageTokenHolder( MessageToken messageToken ) {
    this.messageToken = messageToken;
  }

  public MessageToken getMessageToken() {
    return messageToken;
  }
}
