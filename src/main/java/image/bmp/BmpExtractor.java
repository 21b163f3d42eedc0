package image.bmp;

import java.io.IOException;

import r2.i0_2;
import r2.l0_2;
import r2.q_2;
import r2.r_2;
import r2.s_2;

/**
 * Every extractor call is forwarded to one delegate set up with the BMP signature and the
 * image/bmp type.
 */
public final class BmpExtractor implements q_2 {
    // 16973 is 0x424D, the "BM" file signature.
    public final l0_2 delegate = new l0_2(16973, 2, "image/bmp");

    @Override
    public void a() {
    }

    @Override
    public void g(s_2 extractorOutput) {
        this.delegate.g(extractorOutput);
    }

    @Override
    public boolean h(r_2 extractorInput) throws IOException {
        return this.delegate.h(extractorInput);
    }

    @Override
    public int i(r_2 extractorInput, i0_2 positionHolder) throws IOException {
        return this.delegate.i(extractorInput, positionHolder);
    }

    @Override
    public void b(long position, long timeUs) {
        this.delegate.b(position, timeUs);
    }
}
