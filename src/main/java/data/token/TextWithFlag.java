/*
 * Immutable pair of a String and a boolean flag named enabled.
 */
package data.token;

public class TextWithFlag {
  public final String text;
  public final boolean enabled;

  public TextWithFlag(String text, boolean enabled) {
    this.text = text;
    this.enabled = enabled;
  }
}
