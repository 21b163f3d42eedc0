/*
 * Yields the bytes of a ByteString in order, moving position from zero up to the size taken at
 * construction.
 */
package codec.runtime;

import java.util.NoSuchElementException;

/** Iterates over the bytes of a {@link ByteString}. */
public final class ByteIterator extends ByteIteratorBase {
  public final ByteString bytes;
  public int position = 0;
  public final int limit;

  public ByteIterator(ByteString bytes) {
    this.bytes = bytes;

    this.limit = bytes.size();
  }

  @Override
  public final boolean hasNext() {
    return position < limit;
  }

  @Override
  public final byte nextByte() {
    int position = this.position;
    if (position >= limit) {
      throw new NoSuchElementException();
    }
    // The cursor moves on before the read, so byteAt receives the old index.
    this.position = position + 1;

    return bytes.byteAt(position);
  }
}
