package app.crypto;

/**
 * Helpers of the request-signing protocol.
 */
public class TextDecryptor {

  /**
   * Hands the value on as it is: no decoding is done here.
   */
  public static String decrypt(String value, int key) {
    return value;
  }

  /**
   * A small non-negative checksum of the text: the sum of its characters modulo 64, so it can
   * split a secret of 64 or more characters. Null and empty text give 0.
   */
  public static int checksum(String text) {
    if (text == null) {
      return 0;
    }
    int sum = 0;
    for (int i = 0; i < text.length(); i++) {
      sum = (sum + text.charAt(i)) % 64;
    }
    return sum;
  }

  /**
   * The signing scheme named by a signing-header value: its leading digit (for example 3 or 4),
   * or -1 when the value is missing or does not start with a digit.
   */
  public static int parsePayloadType(String value) {
    if (value == null || value.isEmpty() || !Character.isDigit(value.charAt(0))) {
      return -1;
    }
    return value.charAt(0) - '0';
  }
}
