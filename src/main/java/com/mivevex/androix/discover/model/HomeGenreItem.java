/*
 * Immutable holder for one home genre item: custom flag, id, name, display name, event name,
 * colour and top artwork ids, each set once in the constructor and returned by a getter. The
 * artwork array is stored and returned as the same reference, so the caller and this item share
 * it.
 */
package com.mivevex.androix.discover.model;

/**
 * Convenience model for home genre items :/
 */
public class HomeGenreItem {
    private final boolean mIsCustom;
    private final long mId;
    private final String mName;
    private final String mDisplayName;
    private final String mEventName;
    private final int mColor;
    private final long[] mTopArtwork;

    public HomeGenreItem(boolean isCustom,
                         long id,
                         String name,
                         String displayName,
                         String eventName,
                         int color,
                         long[] topArtwork) {
        mIsCustom = isCustom;
        mId = id;
        mName = name;
        mDisplayName = displayName;
        mEventName = eventName;
        mColor = color;
        mTopArtwork = topArtwork;
    }

    public int getColor() {
        return mColor;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEventName() {
        return mEventName;
    }

    public long getID() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public long[] getTopArtwork() {
        return mTopArtwork;
    }

    public boolean isCustom() {
        return mIsCustom;
    }
}
