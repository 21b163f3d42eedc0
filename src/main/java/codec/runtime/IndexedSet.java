package codec.runtime;

import java.util.AbstractSet;

/** An immutable set whose elements keep an order, which {@link #asList} shows as a list. */
public abstract class IndexedSet extends AbstractSet<Object> {

  public abstract FrozenList asList();

  public abstract FrozenListIterator indexedIterator();

  /** Copies the elements into dst and returns the index after the last one. */
  public abstract int copyIntoArray(Object[] dst, int offset);
}
