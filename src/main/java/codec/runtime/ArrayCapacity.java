package codec.runtime;

/**
 * Computes the next capacity of an array.
 */
public class ArrayCapacity {

  public static int newCapacity(int currentCapacity, int minCapacity) {
    if (minCapacity < 0) {
      throw new AssertionError("cannot store more than MAX_VALUE elements");
    }

    // Grows by half, or to the next power of two at or above the minimum.
    int result = currentCapacity + (currentCapacity >> 1) + 1;
    if (result < minCapacity) {
      int highestOneBit = Integer.highestOneBit(minCapacity - 1);
      result = highestOneBit + highestOneBit;
    }
    // result < 0 under overflow
    if (result < 0) {
      result = Integer.MAX_VALUE;
    }
    return result;
  }
}
