package load;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * Cache key. Equal keys must have equal hash codes and feed identical bytes to updateDigest.
 */
public interface Key {

    @Override
    boolean equals(Object o);

    /**
     * Updates the given digest with this key.
     *
     * @param messageDigest digest to update
     * @throws UnsupportedEncodingException if a required encoding is not supported
     */
    void updateDigest(MessageDigest messageDigest) throws UnsupportedEncodingException;

    /**
     * Get the hash code for the key
     *
     * @return hash code for the key
     */
    @Override
    int hashCode();

}
