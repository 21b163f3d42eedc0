package platform;

import android.util.Pair;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Image operations of the platform, on its own image type (passed as Object): sizing and scaling
 * for upload and cache, JPEG encoding, decoding files and counting colors.
 */
public interface ImageProcessor {
    /**
     * Screen pixels per density-independent pixel.
     */
    Float getDensity();

    Object scale(Object image, int width, int height);

    /**
     * Width and height in pixels.
     */
    Pair<Integer, Integer> getSize(Object image);

    /**
     * @param quality 0 to 1
     * @return false if the image could not be encoded
     */
    boolean compress(Object image, OutputStream output, float quality);

    /**
     * The colors seen more than limit times, not counting ignored ones.
     */
    List<ColorCount> getDominantColors(Object image, int limit);

    /**
     * Null when the file is not a readable image.
     */
    Object decodeBitmap(File file);
}
