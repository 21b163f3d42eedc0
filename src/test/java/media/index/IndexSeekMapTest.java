package media.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexSeekMapTest {

    @Test
    public void seeksLandOnSegmentStartsAfterTheHeader() {
        // 8 kHz mono 16-bit in segments of 800 frames (0.1 s, 1600 bytes) after a 44-byte header;
        // one second and a partial segment of data
        IndexSeekMap map = new IndexSeekMap(new WavFormat(8000, 1600), 800, 44, 44 + 16000 + 300);
        assertEquals(1_000_000, map.getDurationUs());

        // on a segment start: one point
        SeekMap.SeekPoints exact = map.getSeekPoints(200_000);
        assertEquals(new SeekPoint(200_000, 44 + 2 * 1600), exact.first);
        assertSame(exact.first, exact.second);
        // between two starts: the points around it
        SeekMap.SeekPoints between = map.getSeekPoints(250_000);
        assertEquals(new SeekPoint(200_000, 44 + 2 * 1600), between.first);
        assertEquals(new SeekPoint(300_000, 44 + 3 * 1600), between.second);
        // past the end and before the start: the last and the first segment
        assertEquals(new SeekPoint(900_000, 44 + 9 * 1600), map.getSeekPoints(5_000_000).first);
        assertEquals(new SeekPoint(0, 44), map.getSeekPoints(-10).first);
    }
}
