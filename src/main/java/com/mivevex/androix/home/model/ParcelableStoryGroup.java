/*
 * Lets a StoryGroup travel in an Android Parcel as two strings in a fixed order: the name first,
 * then the token's text form. The Parcel constructor reads them back in that same order and parses
 * the token with FeedToken.parse. CREATOR uses that constructor, and createArray converts plain
 * groups in bulk.
 */
package com.mivevex.androix.home.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.StoryGroup;

public class ParcelableStoryGroup extends StoryGroup implements Parcelable {

    public ParcelableStoryGroup(String name, FeedToken token) {
        super(name, token);
    }

    public ParcelableStoryGroup(StoryGroup storyGroup) {
        super(storyGroup);
    }

    public static ParcelableStoryGroup[] createArray(StoryGroup[] groups) {
        // A null input array gives an empty result instead of failing.
        int length = groups == null ? 0 : groups.length;
        ParcelableStoryGroup[] array = new ParcelableStoryGroup[length];
        for (int i = 0; i < length; i++) {
            array[i] = new ParcelableStoryGroup(groups[i]);
        }
        return array;
    }

    public ParcelableStoryGroup(Parcel in) {
        // The read order must match writeToParcel: name first, then token string.
        super(in.readString(), FeedToken.parse(in.readString()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
        // A null token is written as the literal string "null", which FeedToken.parse receives on
        // the way back.
        dest.writeString(getToken() == null ? "null" : getToken().toString());
    }

    public static final Creator<ParcelableStoryGroup> CREATOR = new Creator<ParcelableStoryGroup>() {
        @Override
        public ParcelableStoryGroup createFromParcel(Parcel source) {
            return new ParcelableStoryGroup(source);
        }

        @Override
        public ParcelableStoryGroup[] newArray(int size) {
            return new ParcelableStoryGroup[size];
        }
    };
}
