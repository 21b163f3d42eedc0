package codec.runtime;

import java.util.AbstractList;
import java.util.RandomAccess;

/** An immutable list: the inherited add, set and remove throw. */
public abstract class FrozenList extends AbstractList<Object> implements RandomAccess {

  @Override
  public FrozenListIterator listIterator(int index) {
    return new FrozenListIterator(this, index);
  }

  /** Copies the elements into dst from offset on and returns the index after the last one. */
  public int copyIntoArray(Object[] dst, int offset) {
    int size = size();
    for (int i = 0; i < size; i++) {
      dst[offset + i] = get(i);
    }
    return offset + size;
  }
}
