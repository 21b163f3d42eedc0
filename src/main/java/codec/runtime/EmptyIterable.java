package codec.runtime;

import java.util.Collections;
import java.util.Iterator;

/** An {@link Iterable} that hands out the shared empty iterator. */
public final class EmptyIterable implements Iterable {
  @Override
  public final Iterator iterator() {
    return Collections.emptyIterator();
  }
}
