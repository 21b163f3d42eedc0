/*
 * Read-only list that forwards size, element and raw reads to another ImmutableListView.
 * unmodifiableView returns the wrapper itself. Its iterators are built over the wrapper rather
 * than the delegate. Mutating calls fall back to AbstractList defaults, which throw
 * UnsupportedOperationException.
 */
package codec.runtime;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A delegating read-only list wrapper.
 */
@Deprecated
public final class ReadOnlyListWrapper extends AbstractList implements RandomAccess, ImmutableListView {
  public final ImmutableListView delegate;

  public ReadOnlyListWrapper(ImmutableListView delegate) {
    this.delegate = delegate;
  }

  /**
   * Static accessor for the wrapped view.
   */
  public static ImmutableListView getDelegate(ReadOnlyListWrapper wrapper) {
    return wrapper.delegate;
  }

  @Override
  public ImmutableListView unmodifiableView() {
    return this;
  }

  @Override
  public List getDelegateList() {
    // Forwards the call, so the list returned is the delegate's underlying list, not this wrapper.
    return delegate.getDelegateList();
  }

  @Override
  public Object get(int index) {
    return delegate.get(index);
  }

  @Override
  public Object getRaw(int index) {
    return delegate.getRaw(index);
  }

  @Override
  public Iterator iterator() {
    // Same as listIterator(0).
    return new FrozenListIterator(this, 0);
  }

  @Override
  public ListIterator listIterator(int start) {
    return new FrozenListIterator(this, start);
  }

  @Override
  public int size() {
    return delegate.size();
  }
}
