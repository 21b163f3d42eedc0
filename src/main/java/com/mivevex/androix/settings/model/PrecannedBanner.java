/*
 * Describes one preset banner, with an integer banner id, an image id and a name. It can be built
 * from a JSON object, from a stored model with the same name in another package, or from a Parcel.
 * parse turns a JSON array into an array of banners, one element per array entry. The Parcel order
 * is banner id, image id, name, which differs from the field declaration order.
 */
package com.mivevex.androix.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class PrecannedBanner implements Parcelable {
    private long mBannerImageId;
    private int mBannerId;
    private String mName;

    /**
     * The banner id is read first, then the image id, then the name, matching writeToParcel rather
     * than the order the fields are declared in.
     */
    public PrecannedBanner(Parcel in) {
        mBannerId = in.readInt();
        mBannerImageId = in.readLong();
        mName = in.readString();
    }

    public static final Creator<PrecannedBanner> CREATOR = new Creator<PrecannedBanner>() {
        @Override
        public PrecannedBanner createFromParcel(Parcel source) {
            return new PrecannedBanner(source);
        }

        @Override
        public PrecannedBanner[] newArray(int size) {
            return new PrecannedBanner[size];
        }
    };

    /**
     * A missing "banner_id" becomes 0. The image id prefers "mobile_image_id", then falls back to
     * "banner_image_id", then to 0; for example, {"banner_image_id": 7} gives 7.
     */
    public PrecannedBanner(JSONObject source) {
        mBannerId = source.optInt("banner_id");
        mBannerImageId = source.optLong("mobile_image_id", source.optLong("banner_image_id"));
        mName = JsonUtils.getString(source, "name");
    }

    public PrecannedBanner(com.mivevex.fanapp.settings.data.PrecannedBanner dbModel) {
        // The stored id is cast to int to fit mBannerId, so only its low 32 bits are kept.
        mBannerId = (int) dbModel.getID();
        mBannerImageId = dbModel.getImageID();
        mName = dbModel.getName();
    }

    public static PrecannedBanner[] parse(JSONArray bannersArray) {
        // A null array gives an empty result instead of null, so callers can always loop over the
        // result.
        if (bannersArray == null) return new PrecannedBanner[0];

        final int bannerArrayLength = bannersArray.length();
        final PrecannedBanner[] precannedBanners = new PrecannedBanner[bannerArrayLength];

        for (int i = 0 ; i < bannerArrayLength ; i++) {
            precannedBanners[i] = new PrecannedBanner(bannersArray.optJSONObject(i));
        }

        return precannedBanners;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return mBannerId;
    }

    public long getImageId() {
        return mBannerImageId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public void writeToParcel(Parcel dest , int flags) {
        dest.writeInt(mBannerId);
        dest.writeLong(mBannerImageId);
        dest.writeString(mName);
    }
}
