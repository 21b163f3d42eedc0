/*
 * Upload refusals that keep the numbers behind them: a base that takes a plain message, and two
 * nested kinds, one for a file over a byte limit and one for an image under a minimum size. Each
 * kind builds its message from the values it stores and exposes them through getters, so a caller
 * can show both the limit and the actual value.
 */
package com.mivevex.shared.network.exception;

/**
 * An image that can't be uploaded as it is.
 */
public class UploadException extends HttpRequestException {

    public UploadException(String message) {
        super(message);
    }

    public static class FileTooBig extends UploadException {
        private final long maxSize;
        private final long size;

        public FileTooBig(long maxSize, long size) {
            // The constructor takes the limit first but the message names the size first, so
            // FileTooBig(1048576, 2000000) reads "file of 2000000 bytes is over the limit of
            // 1048576".
            super("file of " + size + " bytes is over the limit of " + maxSize);
            this.maxSize = maxSize;
            this.size = size;
        }

        public long getMaxSize() {
            return maxSize;
        }

        public long getSize() {
            return size;
        }
    }

    public static class ImageDimensionsTooSmall extends UploadException {
        private final int width;
        private final int height;
        private final int minWidth;
        private final int minHeight;

        /**
         * Unlike FileTooBig, the actual values come before the limits here:
         * ImageDimensionsTooSmall(100, 80, 200, 200) reads "image of 100x80 is under the minimum
         * of 200x200".
         */
        public ImageDimensionsTooSmall(int width, int height, int minWidth, int minHeight) {
            super("image of " + width + "x" + height + " is under the minimum of " + minWidth + "x" + minHeight);
            this.width = width;
            this.height = height;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getMinWidth() {
            return minWidth;
        }

        public int getMinHeight() {
            return minHeight;
        }
    }
}
