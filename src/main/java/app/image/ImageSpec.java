/*
 * Pairs an ImageId with a Format that picks the cached variant, and holds the format logic the
 * request and precache code call. SquareFormat maps a pixel size, scaled for screen density, to
 * code 3, 9, 2 or 16. It also names cached alternates to preview from, scales images to a fixed
 * edge per code and points to code 16 as its hi-res variant. OriginalFormat carries a raw code and
 * returns images unchanged. All three types compare their fields in equals and hash their toString
 * text, so equal specs hash alike and can act as map keys.
 */
package app.image;

import android.util.Pair;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;

/**
 * An image specification (id + format)
 */
public class ImageSpec {
    public final ImageId id;
    public final Format format;
    /**
     * Global multiplier that scaledSize applies to every square format.
     */
    public static float scaleFactor = 1.0f;

    public ImageSpec(ImageId imageId, Format imageFormat) {
        id = imageId;
        format = imageFormat;
    }

    /**
     * Uses factor = scaleFactor * 2 / density, with density raised to at least 1; at density 2 and
     * scaleFactor 1, 100x100 stays 100x100, while at density 1 it becomes 200x200.
     */
    public static Pair<Integer, Integer> scaledSize(int width, int height) {
        float pixelDensity = Platform.getImageProcessor().getDensity();
        if (pixelDensity < 1.0f) {
            pixelDensity = 1.0f;
        }
        float factor = scaleFactor * 2.0f / pixelDensity;
        return new Pair<Integer, Integer>(Math.round((float) width * factor), Math.round((float) height * factor));
    }

    public interface Format {
        /**
         * Shared empty result for getAlternateSizes, which is not the same as null.
         */
        public static final int[] EMPTY = new int[0];

        public int getCode();                           // format code

        public int[] getAlternateSizes();

        public Object resize(Object image);

        public int getHiResCode();      // hi-resolution version to precache

        public Object apply(Object image);      // transform image, returns same or new
    }

    // Square format of a fixed pixel size
    public static class SquareFormat implements Format {
        /**
         * Read by ImageRequest as format codes and tried in this order.
         */
        public static final int[] ALTERNATE_SIZES = {9, 3};

        public final int size;

        /**
         * Zero and negative sizes fail with an AssertionError.
         */
        public SquareFormat(int pixels) {
            if (pixels <= 0) {
                throw new AssertionError("size must be positive");
            }
            size = pixels;
        }

        public int getCode() {
            Pair<Integer, Integer> scaled = scaledSize(size, size);
            // The thresholds apply to the scaled edge: size 100 at density 1 scales to 200 and
            // gives code 9, while size 200 at density 1 scales to 400 and gives 16.
            return scaled.first <= 100 ? 3 : (scaled.first <= 210 ? 9 : (scaled.first <= 350 ? 2 : 16));
        }

        public int[] getAlternateSizes() {
            // Compares the raw size, not the scaled one, so a square of 100 pixels or less has no
            // alternates.
            return size <= 100 ? null : ALTERNATE_SIZES;
        }

        @Override
        public Object resize(Object image) {
            // Scales to the unscaled size on both axes, so a preview matches the requested square.
            return Platform.getImageProcessor().scale(image, size, size);
        }

        public int getHiResCode() {
            // A result of 0 means there is no hi-res variant, and ImagePrecacher checks for it
            // before queueing one.
            return getCode() != 16 ? 16 : 0;
        }

        @Override
        public Object apply(Object image) {
            Pair<Integer, Integer> imageSize = Platform.getImageProcessor().getSize(image);
            // Each code maps to a fixed edge: 3 to 100, 9 to 210, 2 to 350 and 16 to 700. Only the
            // width is compared, and an image already that wide is returned as it is.
            switch (getCode()) {
                case 3:
                    if (imageSize.first != 100) {
                        return Platform.getImageProcessor().scale(image, 100, 100);
                    }
                    break;
                case 9:
                    if (imageSize.first != 210) {
                        return Platform.getImageProcessor().scale(image, 210, 210);
                    }
                    break;
                case 2:
                    if (imageSize.first != 350) {
                        return Platform.getImageProcessor().scale(image, 350, 350);
                    }
                    break;
                case 16:
                    if (imageSize.first != 700) {
                        return Platform.getImageProcessor().scale(image, 700, 700);
                    }
                    break;
                default:
                    break;
            }
            return image;
        }

        public boolean equals(Object obj) {
            return (obj instanceof SquareFormat) && size == ((SquareFormat) obj).size;
        }

        public int hashCode() {
            // Hashing the "square-N" text gives equal sizes equal hashes, matching equals.
            return toString().hashCode();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("square-");
            sb.append(size);
            return sb.toString();
        }
    }

    public static class OriginalFormat implements Format {
        public final int code;

        public OriginalFormat(int formatCode) {
            code = formatCode;
        }

        public static boolean isPassthrough(int formatCode) {
            // True only for the six codes listed.
            return formatCode == 3 || formatCode == 9 || formatCode == 21 || formatCode == 23 || formatCode == 38 || formatCode == 36;
        }

        public int getCode() {
            return code;
        }

        public int[] getAlternateSizes() {
            // Gives no alternates, so ImageRequest's preview loop runs zero times for original
            // formats.
            return Format.EMPTY;
        }

        @Override
        public Object resize(Object image) {
            return image;
        }

        public int getHiResCode() {
            // An original format never asks for a hi-res upgrade.
            return 0;
        }

        @Override
        public Object apply(Object image) {
            return image;
        }

        public boolean equals(Object obj) {
            return (obj instanceof OriginalFormat) && code == ((OriginalFormat) obj).code;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("original-");
            sb.append(code);
            return sb.toString();
        }
    }

    public static ImageSpec ofId(ImageId imageId) {
        // Uses OriginalFormat code 10 as the default format.
        return new ImageSpec(imageId, new OriginalFormat(10));
    }

    public ImageId getId() {
        return id;
    }

    public Format getFormat() {
        return format;
    }

    public ImageSpec asOriginal() {
        // Keeps the code but switches to OriginalFormat: a SquareFormat with code 9 becomes
        // original-9, which does not equal the square spec.
        return new ImageSpec(id, new OriginalFormat(format.getCode()));
    }

    public boolean equals(Object obj) {
        ImageSpec spec;
        // Both id and format must match, so a square format and an original format with the same
        // code make different specs.
        return (obj instanceof ImageSpec) && id.equals((spec = (ImageSpec) obj).id) && format.equals(spec.format);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#<ImageSpec ");
        sb.append(id);
        sb.append(" ");
        sb.append(format);
        sb.append(">");
        return sb.toString();
    }

}
