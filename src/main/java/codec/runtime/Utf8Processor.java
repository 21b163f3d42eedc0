package codec.runtime;

/** Checks whether byte sequences are well-formed UTF-8. */
public abstract class Utf8Processor {

  /**
   * Returns 0 if the bytes are complete UTF-8, -1 if they are malformed, or the state of a
   * trailing incomplete sequence.
   */
  public abstract int partialIsValidUtf8(int state, byte[] bytes, int index, int limit);

  public final boolean isValidUtf8(byte[] bytes, int index, int limit) {
    return partialIsValidUtf8(0, bytes, index, limit) == 0;
  }
}
