package app.image;

import android.util.LruCache;
import android.util.Pair;

import com.mivevex.shared.platform.Platform;

/**
 * Recent image cache; entries are sized by pixel count.
 */
public class PixelCache extends LruCache<ImageSpec, Object> {

    public int maxPixels;

    public PixelCache(int startMaxPixels, int startMaxCount) {
        // LruCache measures this limit in sizeOf units, so it caps the total pixel count.
        super(startMaxCount);
        maxPixels = startMaxPixels;
    }

    // Does this image fit within the maximum # of pixels of our cache?
    public boolean fitsLimit(Object image) {
        // Checks one image; e.g. a 700×700 image counts as 490000.
        return sizeOf(null, image) <= maxPixels;
    }

    @Override
    public int sizeOf(ImageSpec key, Object value) {
        Pair<Integer, Integer> size = Platform.getImageProcessor().getSize(value);
        return size.first * size.second;
    }
}
