package image.heif;

import a2.x_2;

import java.io.IOException;

import r2.i0_2;
import r2.l0_2;
import r2.q_2;
import r2.r_2;
import r2.s_2;

/** Extracts data from the HEIF container format. */
public final class HeifExtractor implements q_2 {
    public final x_2 brandBuffer;
    public final l0_2 imageExtractor;

    public HeifExtractor() {
        brandBuffer = new x_2(4);
        imageExtractor = new l0_2(-1, -1, "image/heif");
    }

    /**
     * Sniffs twelve bytes in order: four length bytes, then the box type, then the brand. Any
     * mismatch rejects the input before the brand is read.
     */
    @Override
    public boolean h(r_2 input) throws IOException {
        input.h(4); // Skip length bytes

        // Check for ftyp box
        if (!checkBrand(input, 1718909296)) {
            return false;
        }

        // Check for heic brand
        return checkBrand(input, 1751476579);
    }

    /**
     * Output wiring, reading and seeking all go to imageExtractor. This class only adds the brand
     * check in h.
     */
    @Override
    public void g(s_2 output) {
        imageExtractor.g(output);
    }

    @Override
    public int i(r_2 input, i0_2 seekPosition) throws IOException {
        return imageExtractor.i(input, seekPosition);
    }

    @Override
    public void b(long position, long timeUs) {
        imageExtractor.b(position, timeUs);
    }

    @Override
    public void a() {
        // Do nothing.
    }

    /**
     * Each call reads the next four bytes, so the two checks in h must stay in this order.
     */
    public final boolean checkBrand(r_2 input, int brand) throws IOException {
        brandBuffer.P(4);
        input.q(brandBuffer.e(), 0, 4);
        return brandBuffer.I() == brand;
    }
}
