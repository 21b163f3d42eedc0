package codec.runtime;

/** A safe implementation of the {@link Utf8Processor}. */
public final class SafeUtf8Processor extends Utf8Processor {

  /**
   * Checks {@code data} from {@code index} up to {@code limit}. Returns 0 if every sequence is
   * complete, -1 if the bytes are malformed, or the state of a trailing incomplete sequence.
   * {@code state} is not used.
   */
  @Override
  public final int partialIsValidUtf8(int state, byte[] data, int index, int limit) {
    int result = 0;
    int position;
    // Skips the leading ASCII bytes.
    for (position = index; position < limit && data[position] >= 0; position++) {}
    if (position < limit) {
      while (position < limit) {
        int next = position + 1;
        byte byte1 = data[position];
        if (byte1 < 0) {
          if (byte1 < (byte) 0xE0) {
            // Two-byte form.
            if (next >= limit) {
              return byte1;
            }
            // Simultaneously checks for illegal trailing-byte in leading position
            // and overlong 2-byte form.
            if (byte1 >= (byte) 0xC2) {
              position = next + 1;
              if (data[next] <= (byte) 0xBF) {
                continue;
              }
            }
            return -1;
          }
          if (byte1 < (byte) 0xF0) {
            // Three-byte form.
            if (next >= limit - 1) {
              return Utf8.partialTrailingCodePoint(data, next, limit);
            }
            int third = next + 1;
            byte byte2 = data[next];
            if (byte2 <= (byte) 0xBF
                // overlong? 5 most significant bits must not all be zero
                && (byte1 != (byte) 0xE0 || byte2 >= (byte) 0xA0)
                // illegal surrogate codepoint?
                && (byte1 != (byte) 0xED || byte2 < (byte) 0xA0)) {
              position = third + 1;
              // byte3 trailing-byte test
              if (data[third] <= (byte) 0xBF) {
                continue;
              }
            }
            return -1;
          }
          // Four-byte form.
          if (next >= limit - 2) {
            return Utf8.partialTrailingCodePoint(data, next, limit);
          }
          int third = next + 1;
          int byte2 = data[next];
          // byte2 trailing-byte test
          if (byte2 > (byte) 0xBF) {
            return -1;
          }
          byte2 += 0x70;
          // overlong? 4 most significant bits must not all be zero
          if (((byte1 << 28) + byte2) >> 30 != 0) {
            return -1;
          }
          int fourth = third + 1;
          // byte3 trailing-byte test
          if (data[third] > (byte) 0xBF) {
            return -1;
          }
          next = fourth + 1;
          // byte4 trailing-byte test
          if (data[fourth] > (byte) 0xBF) {
            return -1;
          }
        }
        position = next;
      }
      return result;
    }
    return result;
  }
}
