package util;

import java.util.Arrays;

/**
 * Array helpers.
 */
public class ArrayUtils {

    /** The first array followed by each of the others, in order. */
    public static String[] concat(String[] first, String[]... rest) {
        int length = first.length;
        for (String[] array : rest) {
            length += array.length;
        }
        String[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (String[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
