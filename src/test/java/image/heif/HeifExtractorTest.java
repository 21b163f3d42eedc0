/*
 * Checks that HeifExtractor.sniff accepts a file whose first box is an ftyp box with the heic
 * brand, rejects another brand and another first box, and throws EOFException when the header ends
 * early. Each case builds its bytes from a string through the input helper and uses a new
 * extractor.
 */
package image.heif;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.common.C;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.ExtractorInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeifExtractorTest {

    private static ExtractorInput input(String text) {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new DefaultExtractorInput((buffer, offset, length) -> {
            // The stream gives -1 once it is drained, and the extractor input expects
            // RESULT_END_OF_INPUT in that case.
            int read = in.read(buffer, offset, length);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        }, 0, data.length);
    }

    @Test
    public void onlyAnFtypBoxOfTheHeicBrandIsHeif() throws IOException {
        // 24 bytes: a 4-byte size of 24, "ftyp", the major brand "heic", four zero bytes, then the
        // compatible brands "mif1" and "heic".
        assertTrue(new HeifExtractor().sniff(input("\0\0\0\u0018ftypheic\0\0\0\0mif1heic")));
        // another brand, another first box, too short
        assertFalse(new HeifExtractor().sniff(input("\0\0\0\u0018ftypavif\0\0\0\0mif1avif")));
        assertFalse(new HeifExtractor().sniff(input("\0\0\0\u0018moovheic\0\0\0\0")));
        try {
            // Only 8 bytes are here, size and type, so reading the brand runs past the end.
            new HeifExtractor().sniff(input("\0\0\0\u0018ftyp"));
            fail("a cut-off header was taken for HEIF");
        } catch (java.io.EOFException expected) {
        }
    }
}
