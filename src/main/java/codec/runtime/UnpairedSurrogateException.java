package codec.runtime;

/**
 * Thrown when a character sequence contains an invalid UTF-16 surrogate sequence.
 */
public final class UnpairedSurrogateException extends IllegalArgumentException {
  public UnpairedSurrogateException(int index, int length) {
    super("Unpaired surrogate at index " + index + "" + length);
  }
}
