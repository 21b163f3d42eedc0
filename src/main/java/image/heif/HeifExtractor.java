package image.heif;

import androidx.media3.common.util.ParsableByteArray;

import java.io.IOException;

import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

/** Extracts data from the HEIF container format. */
public final class HeifExtractor implements Extractor {
    public final ParsableByteArray brandBuffer;
    public final SingleSampleExtractor imageExtractor;

    public HeifExtractor() {
        brandBuffer = new ParsableByteArray(4);
        imageExtractor = new SingleSampleExtractor(-1, -1, "image/heif");
    }

    /**
     * Sniffs twelve bytes in order: four length bytes, then the box type, then the brand. Any
     * mismatch rejects the input before the brand is read.
     */
    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        input.advancePeekPosition(4); // Skip length bytes

        // Check for ftyp box
        if (!checkBrand(input, 1718909296)) {
            return false;
        }

        // Check for heic brand
        return checkBrand(input, 1751476579);
    }

    /**
     * Output wiring, reading and seeking all go to imageExtractor. This class only adds the brand
     * check in sniff.
     */
    @Override
    public void init(ExtractorOutput output) {
        imageExtractor.init(output);
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return imageExtractor.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        imageExtractor.seek(position, timeUs);
    }

    @Override
    public void release() {
        // Do nothing.
    }

    /**
     * Each call reads the next four bytes, so the two checks in sniff must stay in this order.
     */
    public final boolean checkBrand(ExtractorInput input, int brand) throws IOException {
        brandBuffer.reset(4);
        input.peekFully(brandBuffer.getData(), 0, 4);
        return brandBuffer.readInt() == brand;
    }
}
