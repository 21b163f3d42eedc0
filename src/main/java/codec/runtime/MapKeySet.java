package codec.runtime;

import java.util.Iterator;

/**
 * Key set backed by a FrozenMap and a FrozenList of the keys. Size and membership are answered by
 * the map, while iteration and array copying go through the list. The two must therefore hold the
 * same keys.
 */
public final class MapKeySet extends IndexedSet {
   public final transient FrozenMap map;
   public final transient FrozenList list;

   public MapKeySet(FrozenMap map, FrozenList list) {
      this.map = map;
      this.list = list;
   }

   @Override
   public final Iterator iterator() {
      // Starts at index 0, so iteration follows the list's order.
      return this.asList().listIterator(0);
   }

   @Override
   public final FrozenList asList() {
      return this.list;
   }

   @Override
   public final FrozenListIterator indexedIterator() {
      return this.asList().listIterator(0);
   }

   @Override
   public final int size() {
      return this.map.size();
   }

   @Override
   public final boolean contains(Object object) {
      // A key whose value in the map is null is reported as absent.
      return this.map.get(object) != null;
   }

   @Override
   public final int copyIntoArray(Object[] dst, int offset) {
      return this.asList().copyIntoArray(dst, offset);
   }
}
