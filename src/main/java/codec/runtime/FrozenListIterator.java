/*
 * A cursor that sits between elements: position is the index next() would read, from 0 up to size,
 * and previous() steps back before it reads. Each move checks hasNext or hasPrevious first, so
 * running off either end throws NoSuchElementException instead of an index error from the list.
 */
package codec.runtime;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/** A list iterator that reads a list and refuses every change. */
public final class FrozenListIterator implements ListIterator<Object> {
  private final List<?> list;
  private int position;

  public FrozenListIterator(List<?> list, int position) {
    // Position may equal size, which starts the cursor at the end where only previous() returns
    // elements; for a list of size 3, positions 0 to 3 are allowed.
    if (position < 0 || position > list.size()) {
      throw new IndexOutOfBoundsException("position " + position + ", size " + list.size());
    }
    this.list = list;
    this.position = position;
  }

  @Override
  public boolean hasNext() {
    return position < list.size();
  }

  @Override
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return list.get(position++);
  }

  @Override
  public boolean hasPrevious() {
    return position > 0;
  }

  @Override
  public Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return list.get(--position);
  }

  @Override
  public int nextIndex() {
    return position;
  }

  @Override
  public int previousIndex() {
    return position - 1;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void set(Object element) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void add(Object element) {
    throw new UnsupportedOperationException();
  }
}
