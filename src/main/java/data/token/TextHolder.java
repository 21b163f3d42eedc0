/*
 * Immutable wrapper for one String, readable through the field or getText.
 */
package data.token;

public class TextHolder {
  public final String text;

  public TextHolder(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
