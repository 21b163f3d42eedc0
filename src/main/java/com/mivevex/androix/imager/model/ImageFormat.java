package com.mivevex.androix.imager.model;

import java.util.List;

/**
 * The sizes the image host serves, by the format id in an image URL ("..._<id>.jpg").
 */
public enum ImageFormat {
    FORMAT_SCREEN(10, 1200, 1200),
    FORMAT_1024_FIT(20, 1024, 1024),
    FORMAT_700(16, 700, 700),
    FORMAT_350(2, 350, 350),
    FORMAT_210(9, 210, 210),
    FORMAT_100(3, 100, 100);

    private final int id;
    private final int width;
    private final int height;

    ImageFormat(int id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    /**
     * The smallest of the formats (largest first) that covers width by height, or the largest one
     * when none does.
     */
    public static ImageFormat bestFormat(List<ImageFormat> formats, int width, int height) {
        ImageFormat best = formats.get(0);
        for (ImageFormat format : formats) {
            if (format.width >= width && format.height >= height) {
                best = format;
            }
        }
        return best;
    }
}
