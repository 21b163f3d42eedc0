package codec.runtime;

import java.util.Iterator;

/** An iterator over bytes whose {@link #nextByte} hands them out unboxed. */
public abstract class ByteIteratorBase implements Iterator<Byte> {
  public abstract byte nextByte();

  @Override
  public final Byte next() {
    return nextByte();
  }
}
