package app.image;

import android.util.Pair;

import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import platform.ImageProcessor;

import java.io.ByteArrayOutputStream;

/**
 * Image transformation pipeline for server uploads
 */
public abstract class ImageUploader {
    public static final BCLog LOG = BCLog.rootLog;

    // Maximum # of pixels in any one dimension.
    private static final int MAX_DIMENSION = 4096;

    // Reduced write quality.
    private static final float MIN_QUALITY = 0.7f;

    // Initial write quality.
    private static final float START_QUALITY = 0.9f;

    // Default image size reduction factor per iteration.
    private static final float REDUCTION_FACTOR = 0.8f;

    // Maximum number of reductions to perform before giving up on compression.
    private static final int MAX_ITERATIONS = 5;

    // Transform object to image data for upload, scaling to server limits.
    // Throws FileTooBig if the result still exceeds maxBytes.
    public static byte[] processForUpload(Object source, int maxBytes) throws UploadException.FileTooBig {
        Object image = source;
        ImageProcessor type = Platform.getImageProcessor();
        // maxBytes is the initial capacity, so a negative value makes the constructor throw.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(maxBytes);

        Pair<Integer, Integer> originalSize = type.getSize(image);
        float reductionFactor = 1.0f;
        float writeQuality = START_QUALITY;

        // Caps the longer side at 4096 and keeps the aspect ratio. E.g. 8000×6000 gives a factor
        // of 0.512, which scales to 4096×3072.
        if ((originalSize.first > MAX_DIMENSION) || (originalSize.second > MAX_DIMENSION)) {
            reductionFactor = (float) MAX_DIMENSION / (float) Math.max(originalSize.first, originalSize.second);
        }

        // At most five encodes: quality 0.9 at the starting scale, then 0.7 at that scale, then
        // 0.7 at 0.8, 0.64 and 0.512 of it.
        for (int iteration = 0; iteration < MAX_ITERATIONS; ++iteration) {
            buffer.reset();

            int scaledWidth = originalSize.first;
            int scaledHeight = originalSize.second;

            if (reductionFactor < 1.0f) {
                // Casting truncates, so fractional pixels are dropped.
                scaledWidth = (int) ((float) originalSize.first * reductionFactor);
                scaledHeight = (int) ((float) originalSize.second * reductionFactor);
                // Always scales from the source object, so each attempt resamples the original
                // once.
                image = type.scale(source, scaledWidth, scaledHeight);
            }

            type.compress(image, buffer, writeQuality);

            LOG.debug("ImageUtils.processForUpload() iteration", iteration,
                    "original " + originalSize.first + "x" + originalSize.second,
                    "scaled to " + scaledWidth + "x" + scaledHeight,
                    "quality", writeQuality,
                    "size", buffer.size());

            if (buffer.size() <= maxBytes) {
                break;
            } else if (writeQuality > MIN_QUALITY) {
                writeQuality = MIN_QUALITY;
            } else {
                reductionFactor *= REDUCTION_FACTOR;
            }
        }

        // Only the last attempt is checked. If all five exceed maxBytes, this throws.
        if (buffer.size() > maxBytes) {
            throw new UploadException.FileTooBig(maxBytes, buffer.size());
        }

        return buffer.toByteArray();
    }
}
