package codec.runtime;

/**
 * A set of low-level static utility methods related to the UTF-8 character encoding.
 */
public final class Utf8 {

  /** The processor used to validate UTF-8 byte sequences. */
  public static final Utf8Processor processor;

  static {
    if (PlatformUtil.isUnsafeAvailable() && PlatformUtil.isArchSupported()) {
      // The flag is read, but the safe processor is used either way.
      int flag = PlatformFlags.flag;
    }
    processor = new SafeUtf8Processor();
  }

  /**
   * The number of bytes required to encode a string as UTF-8.
   *
   * @param sequence the string to be encoded
   * @return the number of bytes required to encode the string
   * @throws IllegalArgumentException if {@code sequence} contains ill-formed UTF-16 (unpaired
   *     surrogates)
   */
  public static int encodedLength(CharSequence sequence) {
    int utf16Length = sequence.length();
    int utf8Length = utf16Length;
    int i = 0;

    // This loop optimizes for pure ASCII.
    while (i < utf16Length) {
      if(sequence.charAt(i) >= 0x80) {
        break;
      }
      i++;
    }

    for (; i < utf16Length; i++) {
      char c = sequence.charAt(i);
      if (c < 0x0800) {
        utf8Length += ((0x7f - c) >>> 31); // branch free!
      } else {
        // Counts the rest of the sequence, checking surrogate pairs on the way.
        int extraLength = 0;
        int length = sequence.length();
        for (; i < length; i++) {
          char ch = sequence.charAt(i);
          if (ch < 0x800) {
            extraLength += (0x7f - ch) >>> 31;
          } else {
            extraLength += 2;
            if (Character.MIN_SURROGATE <= ch && ch <= Character.MAX_SURROGATE) {
              // Check that we have a well-formed surrogate pair.
              if (Character.codePointAt(sequence, i) < (1 << 16)) {
                throw new UnpairedSurrogateException(i, length);
              }
              i++;
            }
          }
        }
        utf8Length += extraLength;
        break;
      }
    }

    if (utf8Length < utf16Length) {
      // Necessary and sufficient condition for overflow because of maximum 3x expansion
      throw new IllegalArgumentException(
          "UTF-8 length does not fit in int: " + (utf8Length + (1L << 32)));
    }

    return utf8Length;
  }

  /**
   * Encodes {@code in} as UTF-8 into {@code out} starting at {@code offset}, writing at most
   * {@code length} bytes, and returns the index after the last written byte.
   */
  public static int encodeUtf8Array(
      CharSequence in, byte[] out, int offset, int length) {
    int inIx = 0;
    int outIx = offset;
    final int inLimit = in.length();
    final int outLimit = offset + length;

    for (; inIx < inLimit && outIx + inIx < outLimit; inIx++) {
      char c = in.charAt(inIx);
      if (c >= 0x80) {
        break;
      }
      out[outIx + inIx] = (byte) c;
    }
    if (inIx == inLimit) {
      // We took care of the common case where the input string is all ASCII.
      return outIx + inIx;
    }
    outIx += inIx;

    for (char c; inIx < inLimit; inIx++) {
      c = in.charAt(inIx);
      if (c < 0x80 && outIx < outLimit) {
        out[outIx++] = (byte) c;
      } else if (c < 0x800 && outIx <= outLimit - 2) { // 11 bits, two UTF-8 bytes
        out[outIx++] = (byte) ((0xF << 6) | (c >>> 6));
        out[outIx++] = (byte) (0x80 | (0x3F & c));
      } else if ((c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c)
          && outIx <= outLimit - 3) {
        // Maximum single-char code point is 0xFFFF, 16 bits, three UTF-8 bytes
        out[outIx++] = (byte) ((0xF << 5) | (c >>> 12));
        out[outIx++] = (byte) (0x80 | (0x3F & (c >>> 6)));
        out[outIx++] = (byte) (0x80 | (0x3F & c));
      } else if (outIx <= outLimit - 4) {
        // Minimum code point represented by a surrogate pair is 0x10000, 17 bits, four UTF-8 bytes
        final char low;
        if (inIx + 1 == inLimit
            || !Character.isSurrogatePair(c, (low = in.charAt(++inIx)))) {
          throw new UnpairedSurrogateException((inIx - 1), inLimit);
        }
        int codePoint = Character.toCodePoint(c, low);
        out[outIx++] = (byte) ((0xF << 4) | (codePoint >>> 18));
        out[outIx++] = (byte) (0x80 | (0x3F & (codePoint >>> 12)));
        out[outIx++] = (byte) (0x80 | (0x3F & (codePoint >>> 6)));
        out[outIx++] = (byte) (0x80 | (0x3F & codePoint));
      } else {
        // If we are surrogates and we're not a surrogate pair, always throw an
        // UnpairedSurrogateException instead of an ArrayOutOfBoundsException.
        if ((Character.MIN_SURROGATE <= c && c <= Character.MAX_SURROGATE)
            && (inIx + 1 == inLimit || !Character.isSurrogatePair(c, in.charAt(inIx + 1)))) {
          throw new UnpairedSurrogateException(inIx, inLimit);
        }
        throw new ArrayIndexOutOfBoundsException("Failed writing " + c + " at index " + outIx);
      }
    }
    return outIx;
  }

  /** Returns {@code true} if {@code bytes} is a well-formed UTF-8 byte sequence. */
  public static boolean isValidUtf8(byte[] bytes) {
    return processor.isValidUtf8(bytes, 0, bytes.length);
  }

  /**
   * Returns {@code true} if the bytes from {@code startIndex} up to {@code endIndex} are
   * well-formed UTF-8.
   */
  public static boolean isValidUtf8Range(byte[] bytes, int startIndex, int endIndex) {
    return processor.isValidUtf8(bytes, startIndex, endIndex);
  }

  /**
   * Returns the state of the incomplete sequence whose leading byte is at {@code index - 1} and
   * which runs up to {@code limit}, or -1 if those bytes are malformed.
   */
  public static int partialTrailingCodePoint(byte[] bytes, int index, int limit) {
    byte lastFullCodePoint = bytes[index - 1];

    switch (limit - index) {
      default:
        throw new AssertionError();

      case 0:
        {
          if (lastFullCodePoint <= -0xC) {
            return lastFullCodePoint;
          }
          break;
        }

      case 1:
        {
          byte secondToLastFullCodePoint = bytes[index];
          if (lastFullCodePoint <= -0xC && // leading byte
              secondToLastFullCodePoint <= -0x41) { // trailing byte

            return (lastFullCodePoint ^ (secondToLastFullCodePoint << 8));
          }
          break;
        }

      case 2:
        {
          byte secondToLastFullCodePoint = bytes[index];
          byte thirdToLastFullCodePoint = bytes[index + 1];
          if (lastFullCodePoint <= -0xC && // leading byte
              secondToLastFullCodePoint <= -0x41 && // trailing byte
              thirdToLastFullCodePoint <= -0x41) { // trailing byte

            return (lastFullCodePoint ^ (secondToLastFullCodePoint << 8) ^ (thirdToLastFullCodePoint << 16));
          }
          break;
        }
    }
    return -1;
  }
}
