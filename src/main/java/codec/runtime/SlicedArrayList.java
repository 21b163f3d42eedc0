/*
 * Fixed-size list over an array in which elements sit in every other slot after an offset. Its
 * size is the given length.
 */
package codec.runtime;

import com.google.common.base.Preconditions;

public final class SlicedArrayList extends FrozenList {
   public final transient Object[] elements;
   public final transient int offset;
   public final transient int length;

   public SlicedArrayList(Object[] elements, int offset, int length) {
      this.elements = elements;
      this.offset = offset;
      this.length = length;
   }

   @Override
   public final int size() {
      return this.length;
   }

   @Override
   public final Object get(int index) {
      // Rejects indexes outside 0 to length-1 before the array is read.
      Preconditions.checkElementIndex(index, this.length, "index");
      // Reads every second slot, starting at the offset.
      Object element = this.elements[index + index + this.offset];
      // Throws NullPointerException when the slot is null, so get never returns null.
      element.getClass();
      return element;
   }
}
