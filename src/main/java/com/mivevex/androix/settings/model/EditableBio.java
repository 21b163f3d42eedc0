/*
 * Holds the profile fields a user is editing (name, bio, website, location, profile image and
 * banner) and carries them across a Parcel. The text setters store empty input as null. Each image
 * id setter also clears the matching upload response, so a response never sits beside an id it no
 * longer belongs to. A banner comes either from a plain id or from a precanned pick. Choosing
 * either one resets the state that describes the other. The Parcel constructor reads fields in the
 * same order that writeToParcel writes them.
 */
package com.mivevex.androix.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.androix.upload.model.BitmapUploadResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import util.StringUtils;

public class EditableBio implements Parcelable {
    private String mName;
    private String mBio;
    private String mWebsite;
    private LocationItem mLocation;

    private long mImageId;
    private long mBannerId;

    private int mBannerImageAlign;

    /**
     * Both stay null until a setter supplies one, and setImageId, setBannerId or
     * setPrecannedBannerId clears the matching one again.
     */
    private MakeImageResponse mImageUploadResponse = null;
    private MakeImageResponse mBannerUploadResponse = null;

    private String mImageStoragePath = null;
    private String mBannerStoragePath = null;

    /**
     * -1 marks that no precanned banner is selected, and setBannerId puts this value back.
     */
    private long mPrecannedBannerIdentifier = -1;

    public static final Creator<EditableBio> CREATOR = new Creator<EditableBio>() {
        @Override
        public EditableBio createFromParcel(Parcel source) {
            return new EditableBio(source);
        }

        @Override
        public EditableBio[] newArray(int size) {
            return new EditableBio[size];
        }
    };

    /**
     * A new bio starts left-aligned; the other fields keep their Java defaults of null or 0.
     */
    public EditableBio() {
        mBannerImageAlign = BANNER_ALIGN_LEFT;
    }

    /**
     * The fields are read in exactly the order writeToParcel writes them, so moving a line on one
     * side without the other shifts every later field onto the wrong value.
     */
    public EditableBio(Parcel in) {
        mName = in.readString();
        mBio = in.readString();
        mWebsite = in.readString();

        mLocation = in.readParcelable(LocationItem.class.getClassLoader());
        mImageId = in.readLong();
        mBannerId = in.readLong();
        mBannerImageAlign = in.readInt();

        mImageUploadResponse = in.readParcelable(BitmapUploadResponse.class.getClassLoader());
        mBannerUploadResponse = in.readParcelable(BitmapUploadResponse.class.getClassLoader());

        mImageStoragePath = in.readString();
        mBannerStoragePath = in.readString();

        mPrecannedBannerIdentifier = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getBannerId() {
        return mBannerId;
    }

    @BannerAlignment
    public int getBannerImageAlign() {
        return mBannerImageAlign;
    }

    public String getBannerImageStoragePath() {
        return mBannerStoragePath;
    }

    public MakeImageResponse getBannerUploadResponse() {
        return mBannerUploadResponse;
    }

    public String getBio() {
        return mBio;
    }

    public long getImageId() {
        return mImageId;
    }

    public String getImageStoragePath() {
        return mImageStoragePath;
    }

    public MakeImageResponse getImageUploadResponse() {
        return mImageUploadResponse;
    }

    public LocationItem getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    public long getPrecannedBannerIdentifier() {
        return mPrecannedBannerIdentifier;
    }

    public String getWebsite() {
        return mWebsite;
    }

    /**
     * Setting the banner directly drops any precanned selection and the old banner upload
     * response, because both described the previous banner; the banner storage path is left
     * unchanged.
     */
    public void setBannerId(long id) {
        mBannerId = id;
        mPrecannedBannerIdentifier = -1;
        mBannerUploadResponse = null;
    }

    public void setBannerImageAlign(@BannerAlignment int align) {
        mBannerImageAlign = align;
    }

    public void setBannerImageStoragePath(String bannerStoragePath) {
        mBannerStoragePath = bannerStoragePath;
    }

    public void setBannerUploadResponse(MakeImageResponse bannerUploadResponse) {
        mBannerUploadResponse = bannerUploadResponse;
    }

    public void setBio(String bio) {
        // Input that StringUtils.isEmpty reports as empty is stored as null, so an empty string
        // and null end up the same; setName and setWebsite follow the same rule.
        if (StringUtils.isEmpty(bio)) {
            mBio = null;
        } else {
            mBio = bio;
        }
    }

    /**
     * The stale image upload response is cleared so it cannot be read alongside the new id; the
     * image storage path is kept.
     */
    public void setImageId(long imageId) {
        mImageId = imageId;
        mImageUploadResponse = null;
    }

    public void setImageStoragePath(String imageStoragePath) {
        mImageStoragePath = imageStoragePath;
    }

    public void setImageUploadResponse(MakeImageResponse imageUploadResponse) {
        mImageUploadResponse = imageUploadResponse;
    }

    public void setLocation(LocationItem location) {
        mLocation = location;
    }

    public void setName(String name) {
        if (StringUtils.isEmpty(name)) {
            mName = null;
        } else {
            mName = name;
        }
    }

    /**
     * A precanned pick replaces both banner ids at once and clears the upload response and the
     * local storage path, so no uploaded file stays linked to the preset banner.
     */
    public void setPrecannedBannerId(long identifier, long bannerId) {
        mPrecannedBannerIdentifier = identifier;
        mBannerId = bannerId;
        mBannerUploadResponse = null;
        mBannerStoragePath = null;
    }

    public void setWebsite(String website) {
        if (StringUtils.isEmpty(website)) {
            mWebsite = null;
        } else {
            mWebsite = website;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeString(mBio);
        out.writeString(mWebsite);

        out.writeParcelable(mLocation, flags);
        out.writeLong(mImageId);
        out.writeLong(mBannerId);
        out.writeInt(mBannerImageAlign);

        // Null upload responses or location are written as null markers by writeParcelable and
        // come back as null when read.
        out.writeParcelable(mImageUploadResponse, flags);
        out.writeParcelable(mBannerUploadResponse, flags);

        out.writeString(mImageStoragePath);
        out.writeString(mBannerStoragePath);

        out.writeLong(mPrecannedBannerIdentifier);
    }

    /**
     * With SOURCE retention the annotation exists only at compile time; it tags ints that are
     * meant to hold one of the BANNER_ALIGN constants below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BannerAlignment {
    }

    /**
     * These values are stored as a plain int in mBannerImageAlign and in the parcel, with 0 (left)
     * as the default.
     */
    public static final int BANNER_ALIGN_LEFT = 0;
    public static final int BANNER_ALIGN_CENTER = 1;
    public static final int BANNER_ALIGN_RIGHT = 2;
}
