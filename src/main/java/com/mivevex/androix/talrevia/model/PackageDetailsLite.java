/*
 * Holds a package's id, title and art image ids, and offers static lookups over an array of
 * packages that treat all their images as one list in package order. The image-id lookups return
 * the first match and fall back to null or 0 when nothing matches, so 0 is also the "not found"
 * answer.
 */
package com.mivevex.androix.talrevia.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageDetailsLite implements Serializable {
    private final long    mId;
    private final String  mTitle;
    private final long[]  mImageIds;

    public PackageDetailsLite(long id, String title, long[] imageIds) {
        mId = id;
        mTitle = title;
        mImageIds = imageIds;
    }

    /**
     * Image ids are read from the image_ids array by position, while the id comes from the caller
     * rather than the JSON.
     */
    public PackageDetailsLite(long id, JSONObject json) {
        mId = id;
        mTitle = json.optString("title");
        JSONArray imageIdArray = json.optJSONArray("image_ids");
        mImageIds = new long[imageIdArray.length()];
        for (int i = 0; i < mImageIds.length; i++) {
            mImageIds[i] = imageIdArray.optLong(i);
        }
    }

    /**
     * The first pass sizes the result and the second copies ids in package order; packages holding
     * [10, 11] and [12] give [10, 11, 12].
     */
    public static long[] flattenImageIds(PackageDetailsLite[] packages) {
        int count = 0;
        for (PackageDetailsLite pkg : packages) {
            count += pkg.getImageIds().length;
        }

        long[] result = new long[count];
        count = 0;
        for (PackageDetailsLite pkg : packages) {
            for (long imageId : pkg.getImageIds()) {
                result[count++] = imageId;
            }
        }
        return result;
    }

    public static PackageDetailsLite getPackageByImageId(long imageId, PackageDetailsLite[] packages) {
        for (PackageDetailsLite pkg : packages) {
            for (long id : pkg.getImageIds()) {
                if (id == imageId) {
                    return pkg;
                }
            }
        }
        return null;
    }

    /**
     * The returned index is within the matching package's own image list, not within the flattened
     * list.
     */
    public static int getPackageImageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (PackageDetailsLite pkg : packages) {
            long[] imgIds = pkg.getImageIds();
            for (int i = 0; i < imgIds.length; i++) {
                if (imgIds[i] == imageId) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static int getPackageIndexByImageId(long imageId, PackageDetailsLite[] packages) {
        for (int p = 0; p < packages.length; p++) {
            for (long id : packages[p].getImageIds()) {
                if (id == imageId) {
                    return p;
                }
            }
        }
        return 0;
    }

    /**
     * Walks running totals of image counts to find the package that owns a flat index; with counts
     * 2 and 1, indexes 0 and 1 map to 0, 2 maps to 1, and 3 falls back to 0.
     */
    public static int getPackageIndexByImageIndex(int imageIndex, PackageDetailsLite[] packages) {
        int count = 0;
        for (int i = 0; i < packages.length; i++) {
            int len = packages[i].getImageIds().length;
            if (count + len > imageIndex) {
                return i;
            }
            count += len;
        }
        return 0;
    }

    public long getId() {
        return mId;
    }

    public long[] getImageIds() {
        return mImageIds;
    }

    public String getTitle() {
        return mTitle;
    }
}
