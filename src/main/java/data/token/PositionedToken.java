/*
 * Pairs a Token with a long position; both are public final and set only in the constructor.
 */
package data.token;

import com.mivevex.shared.data.Token;

public class PositionedToken {

  public final long       position;
  public final Token      token;

  public PositionedToken( long position, Token token ) {
    this.position = position;
    this.token = token;
  }
}
