/*
 * List view that can expose an unmodifiable view, its delegate list and raw elements.
 */
package codec.runtime;

import java.util.List;

public interface ImmutableListView extends List {
  ImmutableListView unmodifiableView();

  List getDelegateList();

  Object getRaw(int index);
}
