/*
 * Immutable holder for a single boolean flag, false unless the constructor sets it.
 */
package app.state;

public class FlagValue {
  public final boolean value;

  public FlagValue() {
    value = false;
  }

  public FlagValue(boolean value) {
    this.value = value;
  }
}
