/*
 * Pairs an image id with a hash, as an EmptyResponse subtype that can also be passed through a
 * Parcel. Instances come from the no-argument constructor, the id and hash constructor, or
 * CREATOR. Only the id and hash are written to and read from the Parcel, always id first.
 */
package com.mivevex.androix.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.shared.network.data.EmptyResponse;

public class MakeImageResponse extends EmptyResponse implements Parcelable {
    private long mImageId;
    private String mImageHash;

    /**
     * With this constructor the id stays 0 and the hash stays null until something else fills
     * them.
     */
    public MakeImageResponse() {
        super();
    }

    public MakeImageResponse(long id, String hash) {
        mImageId = id;
        mImageHash = hash;
    }

    public static final Creator<MakeImageResponse> CREATOR = new Creator<MakeImageResponse>() {
        @Override
        public MakeImageResponse createFromParcel(Parcel source) {
            return new MakeImageResponse(source);
        }

        @Override
        public MakeImageResponse[] newArray(int size) {
            return new MakeImageResponse[size];
        }
    };

    /**
     * The id is read before the hash to match writeToParcel; swapping either side would read the
     * hash bytes as a long.
     */
    public MakeImageResponse(Parcel in) {
        mImageId = in.readLong();
        mImageHash = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageHash() {
        return mImageHash;
    }

    public long getImageId() {
        return mImageId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mImageId);
        out.writeString(mImageHash);
    }
}
