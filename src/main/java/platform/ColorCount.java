package platform;

/**
 * How often one color occurs in an image. The color is packed in decimal slots, red * 1000000 +
 * green * 1000 + blue, so (255, 128, 0) is 255128000.
 */
public class ColorCount {
    /**
     * Channels at or above this (all three) count as white, at or below BLACK_MAX as black.
     */
    public static final int WHITE_MIN = 240;
    public static final int BLACK_MAX = 15;

    public final double packedRgb;
    public final int count;

    public ColorCount(double packedRgb, int count) {
        this.packedRgb = packedRgb;
        this.count = count;
    }

    public int getRed() {
        return (int) (packedRgb / 1000000);
    }

    public int getGreen() {
        return (int) (packedRgb / 1000) % 1000;
    }

    public int getBlue() {
        return (int) packedRgb % 1000;
    }

    /**
     * Near-white and near-black say nothing about an image's colors, so they are left out.
     */
    public boolean isIgnored() {
        int r = getRed();
        int g = getGreen();
        int b = getBlue();
        return (r >= WHITE_MIN && g >= WHITE_MIN && b >= WHITE_MIN) || (r <= BLACK_MAX && g <= BLACK_MAX && b <= BLACK_MAX);
    }
}
