/*
 * Holds four strings describing an uploaded image (name, server, id and hash) and converts them
 * between an upload-module response, a Parcel and a JSONObject. Each constructor sets every field
 * once, and nothing changes them afterwards. The Parcel form depends on read and write order, and
 * the JSON form depends on matching key names.
 */
package com.mivevex.androix.upload.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.shared.network.data.UploadModule;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapUploadResponse implements Parcelable {

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<BitmapUploadResponse> CREATOR =
            new Parcelable.Creator<BitmapUploadResponse>() {
                public BitmapUploadResponse createFromParcel(Parcel parcel) {
                    return new BitmapUploadResponse(parcel);
                }

                public BitmapUploadResponse[] newArray(int resultsCount) {
                    return new BitmapUploadResponse[resultsCount];
                }
            };

    private final String mName;
    private final String mServer;
    private final String mId;
    private final String mHash;

    /**
     * Copies the four values from the upload-module response as they are.
     */
    public BitmapUploadResponse(UploadModule.UploadResponse resp) {
        mName = resp.getName();
        mServer = resp.getServer();
        mId = resp.getID();
        mHash = resp.getHash();
    }

    public BitmapUploadResponse(String name, String server, String id, String hash) {
        mName = name;
        mServer = server;
        mId = id;
        mHash = hash;
    }

    /**
     * Reads in the order writeToParcel writes (name, server, id, hash); changing one order without
     * the other silently swaps fields.
     */
    public BitmapUploadResponse(Parcel parcel) {
        mName = parcel.readString();
        mServer = parcel.readString();
        mId = parcel.readString();
        mHash = parcel.readString();
    }

    /**
     * optString yields an empty string for a missing key, so an absent field is read as empty
     * here.
     */
    public BitmapUploadResponse(JSONObject data) {
        mName = data.optString("name");
        mServer = data.optString("server");
        mId = data.optString("id");
        mHash = data.optString("hash");
    }

    public int describeContents() {
        return 0;
    }

    public String getHash() {
        return mHash;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getServer() {
        return mServer;
    }

    /**
     * Writes the same keys the JSONObject constructor reads, so its result can be passed back
     * there; key order in the output has no meaning.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", mName);
        result.put("server", mServer);
        result.put("hash", mHash);
        result.put("id", mId);
        return result;
    }

    /**
     * Must stay in the order the Parcel constructor reads.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mName);
        parcel.writeString(mServer);
        parcel.writeString(mId);
        parcel.writeString(mHash);
    }

}
