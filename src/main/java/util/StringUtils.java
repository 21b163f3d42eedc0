package util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * String checks and formatting, and the keyed hashes of the request-signing protocol.
 */
public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** True when any of the values is empty. */
    public static boolean anyEmpty(CharSequence... values) {
        for (CharSequence value : values) {
            if (isEmpty(value)) {
                return true;
            }
        }
        return false;
    }

    /** Text safe to show: null becomes "", surrounding whitespace is dropped. */
    public static String sanitize(String s) {
        return s == null ? "" : s.trim();
    }

    /** The items' strings with the separator between them: join(",", [1, 2]) is "1,2". */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** A byte count for people, in powers of 1024: 512 gives "512 B", 1536 gives "1.5 KB". */
    public static String formatBytes(double bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        while (Math.abs(bytes) >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return unit == 0 ? String.format(Locale.US, "%d B", (long) bytes)
                : String.format(Locale.US, "%.1f %s", bytes, units[unit]);
    }

    /** Lower-case hex of the bytes. */
    public static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** HMAC-SHA1 of the message under the key, in hex (the plain signing scheme). */
    public static String hash(String message, String key) {
        return hmac("HmacSHA1", message, key);
    }

    /** HMAC-SHA256 of the message under the key, in hex. */
    public static String hashWithRounds(String message, String key, int rounds) {
        return hmac("HmacSHA256", message, key);
    }

    /** HMAC-SHA512 of the message under the key, in hex. */
    public static String hashWithRoundsAndFactor(String message, String key, int rounds, float factor) {
        return hmac("HmacSHA512", message, key);
    }

    /** Derives a key from two strings (hashWithRoundsAndFactor of the first under the second). */
    public static String combine(String message, String key, int rounds, float factor) {
        return hashWithRoundsAndFactor(message, key, rounds, factor);
    }

    /** Derives a key from two strings (hashWithRounds of the first under the second). */
    public static String merge(String message, String key, int rounds) {
        return hashWithRounds(message, key, rounds);
    }

    private static String hmac(String algorithm, String message, String key) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // An empty key is not allowed by SecretKeySpec, so it is taken as a single zero byte.
            byte[] keyBytes = key.isEmpty() ? new byte[1] : key.getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(keyBytes, algorithm));
            return encodeBytes(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }
}
