package codec.runtime;

/**
 * Holds elements in an {@link Object} array.
 */
public class ObjectArrayList extends ArrayCapacity {

  public Object[] elements = new Object[4];
  public int size = 0;
  public boolean sorted;

  // The array always starts with four slots, whatever capacity is passed.
  public ObjectArrayList(int initialCapacity) {
  }

}
