/*
 * Wraps a byte array that is cloned on construction, so later changes to the caller's array do not
 * reach it.
 */
package codec.runtime;

/** An immutable sequence of bytes. */
public final class ByteString {
  private final byte[] bytes;

  public ByteString(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public int size() {
    return bytes.length;
  }

  public byte byteAt(int index) {
    return bytes[index];
  }
}
