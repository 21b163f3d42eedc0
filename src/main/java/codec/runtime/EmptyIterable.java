package codec.runtime;

import java.util.Iterator;

/** An {@link Iterable} that hands out the iterator of {@link EmptyIterator}. */
public final class EmptyIterable implements Iterable {
  @Override
  public final Iterator iterator() {
    return EmptyIterator.emptyIterator();
  }
}
