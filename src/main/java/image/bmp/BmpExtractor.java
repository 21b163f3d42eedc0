/*
 * Media3 extractor for BMP images that hands every call except release to a SingleSampleExtractor.
 * That extractor is built with the BM signature, a signature length of 2 bytes and the image/bmp
 * type, so sniffing checks the start of the file and reading outputs the whole file as one sample.
 * release does nothing.
 */
package image.bmp;

import java.io.IOException;

import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

public final class BmpExtractor implements Extractor {
    // 16973 is 0x424D, the "BM" file signature.
    public final SingleSampleExtractor delegate = new SingleSampleExtractor(16973, 2, "image/bmp");

    @Override
    public void release() {
    }

    @Override
    public void init(ExtractorOutput extractorOutput) {
        this.delegate.init(extractorOutput);
    }

    @Override
    public boolean sniff(ExtractorInput extractorInput) throws IOException {
        return this.delegate.sniff(extractorInput);
    }

    @Override
    public int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        return this.delegate.read(extractorInput, positionHolder);
    }

    @Override
    public void seek(long position, long timeUs) {
        this.delegate.seek(position, timeUs);
    }
}
