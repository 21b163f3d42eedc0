package util;

import java.util.Arrays;

/**
 * equals and hashCode helpers for the data classes.
 */
public class ObjectUtils {

    /** Null-safe equality: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A hash of the class and the values equals compares, so objects of different classes with
     * the same values hash apart. The class may be null.
     */
    public static int hash(Class<?> cls, Object... values) {
        return 31 * (cls == null ? 0 : cls.getName().hashCode()) + Arrays.hashCode(values);
    }
}
