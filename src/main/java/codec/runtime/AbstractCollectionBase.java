package codec.runtime;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list backed by an {@link ArrayList} that can be made unmodifiable once it is shared.
 */
public class AbstractCollectionBase extends AbstractList<Object> {
  private final ArrayList<Object> elements = new ArrayList<>();
  private boolean modifiable = true;

  public boolean isModifiable() {
    return modifiable;
  }

  /** After this call every change throws {@link UnsupportedOperationException}. */
  public final void makeImmutable() {
    modifiable = false;
  }

  private void ensureModifiable() {
    if (!modifiable) {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public Object get(int index) {
    return elements.get(index);
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public Object set(int index, Object element) {
    ensureModifiable();
    return elements.set(index, element);
  }

  @Override
  public void add(int index, Object element) {
    ensureModifiable();
    elements.add(index, element);
    modCount++;
  }

  @Override
  public Object remove(int index) {
    ensureModifiable();
    modCount++;
    return elements.remove(index);
  }
}
