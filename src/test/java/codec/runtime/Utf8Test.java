/*
 * Compares Utf8's length count, encoder and validator with the JDK's UTF-8 charset, and checks
 * that malformed bytes, unpaired surrogates and too little room are refused.
 */
package codec.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class Utf8Test {

    @Test
    public void encodesLikeTheJdkAndRejectsMalformedBytes() {
        // one-, two-, three- and four-byte characters
        String text = "Fado \u00e9 \u2615 \ud834\udd1e end";
        byte[] expected = text.getBytes(StandardCharsets.UTF_8);
        assertEquals(expected.length, Utf8.encodedLength(text));
        byte[] out = new byte[expected.length + 1];
        // Encoding at offset 1 leaves byte 0 untouched and returns the end position, which is the
        // offset plus the bytes written, here out.length.
        assertEquals(out.length, Utf8.encodeUtf8Array(text, out, 1, expected.length));
        assertArrayEquals(expected, Arrays.copyOfRange(out, 1, out.length));
        assertTrue(Utf8.isValidUtf8(expected));

        // an overlong '/', a lone continuation byte, an encoded surrogate, a cut-off four-byte character
        assertFalse(Utf8.isValidUtf8(new byte[] {(byte) 0xC0, (byte) 0xAF}));
        assertFalse(Utf8.isValidUtf8(new byte[] {'a', (byte) 0x80}));
        assertFalse(Utf8.isValidUtf8(new byte[] {(byte) 0xED, (byte) 0xA0, (byte) 0x80}));
        assertFalse(Utf8.isValidUtf8(Arrays.copyOf("\ud834\udd1e".getBytes(StandardCharsets.UTF_8), 3)));
        // a range is checked from its start, not from the array's
        assertTrue(Utf8.isValidUtf8Range(new byte[] {(byte) 0x80, 'a'}, 1, 2));

        try {
            // A high surrogate followed by 'b' has no pair, so measuring throws rather than
            // counting it.
            Utf8.encodedLength("a\ud834b\u2615");
            fail("an unpaired surrogate was measured");
        } catch (UnpairedSurrogateException expectedError) {
        }
        try {
            // Each character takes three bytes, six in all, more than the 4-byte array holds.
            Utf8.encodeUtf8Array("\u2615\u2615", new byte[4], 0, 4);
            fail("wrote past the given length");
        } catch (ArrayIndexOutOfBoundsException expectedError) {
        }
    }
}
