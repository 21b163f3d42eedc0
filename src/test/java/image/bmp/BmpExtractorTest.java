/*
 * Checks BmpExtractor on in-memory input: sniff accepts the BMP header and refuses bytes that
 * start otherwise, and reading passes the file's bytes to one track, unchanged, with MIME type
 * image/bmp. A TrackOutput records the format and copies every sample byte into a buffer, and the
 * ExtractorOutput handed to init returns that track for every id. read is called until it stops
 * returning RESULT_CONTINUE, and the buffer is then compared with the input.
 */
package image.bmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmpExtractorTest {
    /**
     * A minimal file; the test compares the extractor's output with these same bytes.
     */
    private static final byte[] BMP = {'B', 'M', 70, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0};

    /**
     * The reader turns the stream's -1 at end into C.RESULT_END_OF_INPUT, as DataReader requires;
     * the input starts at position 0 with its length known.
     */
    static ExtractorInput input(byte[] data) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataReader reader = (buffer, offset, length) -> {
            int read = in.read(buffer, offset, length);
            return read < 0 ? C.RESULT_END_OF_INPUT : read;
        };
        return new DefaultExtractorInput(reader, 0, data.length);
    }

    @Test
    public void bmpFilesAreRecognisedAndPassedOnAsOneImage() throws IOException {
        // A new extractor and input for each sniff, because sniffing consumes input.
        assertTrue(new BmpExtractor().sniff(input(BMP)));
        assertFalse(new BmpExtractor().sniff(input(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 0})));

        // A one-element array so the anonymous TrackOutput can store the format.
        Format[] format = new Format[1];
        ByteArrayOutputStream sample = new ByteArrayOutputStream();
        TrackOutput track = new TrackOutput() {
            @Override public void format(Format f) {
                format[0] = f;
            }

            @Override public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
                byte[] buffer = new byte[length];
                int read = input.read(buffer, 0, length);
                // Only positive counts are copied; an end-of-input result goes back to the
                // extractor unchanged.
                if (read > 0) {
                    sample.write(buffer, 0, read);
                }
                return read;
            }

            @Override public void sampleData(ParsableByteArray data, int length, int part) {
                // Copies from the array's current position and then skips those bytes, so the
                // caller sees them consumed.
                sample.write(data.getData(), data.getPosition(), length);
                data.skipBytes(length);
            }

            @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            }
        };
        BmpExtractor extractor = new BmpExtractor();
        extractor.init(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) {
                return track;
            }

            @Override public void endTracks() {
            }

            @Override public void seekMap(SeekMap seekMap) {
            }
        });
        ExtractorInput input = input(BMP);
        int result = Extractor.RESULT_CONTINUE;
        // At most ten reads, so an extractor that keeps returning RESULT_CONTINUE fails the test
        // instead of looping forever.
        for (int i = 0; i < 10 && result == Extractor.RESULT_CONTINUE; i++) {
            result = extractor.read(input, new PositionHolder());
        }
        assertEquals(Extractor.RESULT_END_OF_INPUT, result);
        assertEquals("image/bmp", format[0].sampleMimeType);
        // The sample must equal the input byte for byte.
        assertArrayEquals(BMP, sample.toByteArray());
    }
}
