/*
 * An immutable location entry made of a display name, a value and a numeric id, which can be
 * passed through a Parcel. The fields are set once, either from the public constructor or from a
 * Parcel. The fields are written and read in the same order: name, value, id.
 */
package com.mivevex.androix.settings.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationItem implements Parcelable {
    private final long mId;
    private final String mName;
    private final String mValue;

    /**
     * The parameter order (name, value, id) differs from the field order, so callers must pass the
     * id last.
     */
    public LocationItem(String name , String value , long id) {
        mName = name;
        mValue = value;
        mId = id;
    }

    /**
     * The private Parcel constructor is reached only through CREATOR and must mirror the write
     * order in writeToParcel.
     */
    private LocationItem(Parcel in) {
        mName = in.readString();
        mValue = in.readString();
        mId = in.readLong();
    }

    public static final Creator<LocationItem> CREATOR = new Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel source) {
            return new LocationItem(source);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Any code that renders the item as text shows only its name, which is null if the name was
     * null.
     */
    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void writeToParcel(Parcel dest , int flags) {
        dest.writeString(mName);
        dest.writeString(mValue);
        dest.writeLong(mId);
    }
}
