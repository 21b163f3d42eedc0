/*
 * Reads an image id and hash from a JSON object once. optLong gives 0 and optString gives an empty
 * string when a key is missing.
 */
package com.mivevex.androix.upload.model;

import org.json.JSONObject;

public class PhotoProcessResponse {

    private final long mImageId;
    private final String mHash;

    public PhotoProcessResponse(JSONObject data) {
        mImageId = data.optLong("image_id");
        mHash = data.optString("image_hash");
    }

    public String getHash() {
        return mHash;
    }

    public long getImageId() {
        return mImageId;
    }

}
