package image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mivevex.shared.platform.Platform;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import platform.ColorConversion;
import platform.ColorCount;

/**
 * Picks the now playing colors from artwork: the art's most common color as background, white or
 * near-black text, whichever reads on it, and an accent from the next most common color that
 * stands apart from the background (or a lighter/darker background shade).
 */
public final class ColorExtractor {
    /**
     * The art is reduced to this many pixels a side before counting; more adds time, not
     * accuracy.
     */
    public static final int SAMPLE_SIZE = 32;
    /**
     * Colors seen this often or less in the sample are noise.
     */
    public static final int MIN_COUNT = 2;

    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A color with each channel in 0..1.
     */
    public static class RgbColor {
        public final double red;
        public final double green;
        public final double blue;

        public RgbColor(double red, double green, double blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public double getRed() {
            return red;
        }

        public double getGreen() {
            return green;
        }

        public double getBlue() {
            return blue;
        }
    }

    public static class Palette {
        public final RgbColor backgroundColor;
        public final RgbColor primaryTextColor;
        public final RgbColor accentColor;

        public Palette(RgbColor backgroundColor, RgbColor primaryTextColor, RgbColor accentColor) {
            this.backgroundColor = backgroundColor;
            this.primaryTextColor = primaryTextColor;
            this.accentColor = accentColor;
        }

        public RgbColor getBackgroundColor() {
            return backgroundColor;
        }

        public RgbColor getPrimaryTextColor() {
            return primaryTextColor;
        }

        public RgbColor getAccentColor() {
            return accentColor;
        }
    }

    public interface PaletteCallback {
        void onPalette(Palette palette);
    }

    public static final RgbColor WHITE = new RgbColor(1, 1, 1);
    public static final RgbColor NEAR_BLACK = new RgbColor(0.1, 0.1, 0.1);

    /**
     * Dark gray with white text and the app's aqua, for when there is no art.
     */
    public static Palette getDefaultPalette() {
        return new Palette(new RgbColor(0.2, 0.2, 0.2), WHITE, new RgbColor(0.11, 0.63, 0.76));
    }

    /**
     * Works off the main thread; the callback runs on the main thread. A null or unreadable bitmap
     * gives the default palette.
     */
    public static void extractPalette(final Bitmap bitmap, final PaletteCallback callback) {
        EXECUTOR.execute(() -> {
            Palette extracted;
            try {
                extracted = bitmap == null ? getDefaultPalette() : extract(bitmap);
            } catch (RuntimeException e) {
                extracted = getDefaultPalette();
            }
            final Palette palette = extracted;
            MAIN.post(() -> callback.onPalette(palette));
        });
    }

    public static Palette extract(Bitmap bitmap) {
        Object sample = Platform.getImageProcessor().scale(bitmap, SAMPLE_SIZE, SAMPLE_SIZE);
        List<ColorCount> colors = Platform.getImageProcessor().getDominantColors(sample, MIN_COUNT);
        if (colors.isEmpty()) {
            return getDefaultPalette();
        }
        colors.sort((a, b) -> Integer.compare(b.count, a.count));

        ColorConversion conversion = Platform.getColorConversion();
        RgbColor background = toRgb(colors.get(0));
        float[] backgroundHsv = conversion.rgbToHsv((float) background.red, (float) background.green, (float) background.blue);
        RgbColor text = backgroundHsv[2] > 0.6f && backgroundHsv[1] < 0.5f ? NEAR_BLACK : WHITE;

        RgbColor accent = null;
        for (int i = 1; i < colors.size() && accent == null; i++) {
            RgbColor candidate = toRgb(colors.get(i));
            float[] hsv = conversion.rgbToHsv((float) candidate.red, (float) candidate.green, (float) candidate.blue);
            float hueDistance = Math.abs(hsv[0] - backgroundHsv[0]);
            hueDistance = Math.min(hueDistance, 1 - hueDistance);
            if (hsv[1] > 0.3f && hueDistance > 0.1f) {
                accent = candidate;
            }
        }
        if (accent == null) {
            // A shade of the background, moved away from it in brightness.
            float value = backgroundHsv[2] > 0.5f ? backgroundHsv[2] - 0.35f : backgroundHsv[2] + 0.35f;
            float[] rgb = conversion.hsvToRgb(backgroundHsv[0], backgroundHsv[1], Math.max(0f, Math.min(1f, value)));
            accent = new RgbColor(rgb[0], rgb[1], rgb[2]);
        }
        return new Palette(background, text, accent);
    }

    public static RgbColor toRgb(ColorCount color) {
        return new RgbColor(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0);
    }
}
