package com.mivevex.fanapp.collection.data;

/**
 * Body of a sync_supporter_deets call: the fan's "why" text and featured track for a collected
 * item. lastModified is in Unix seconds.
 */
public class CollectionUpdateWhyFaveRequestData {

    private final String mWhy;
    private final long mTalreviaId;
    private final String mTalreviaType;
    private final Long mFeaturedTrackId;
    private final long mLastModified;

    public CollectionUpdateWhyFaveRequestData(String why, long talreviaId, String talreviaType, Long featuredTrackId, long lastModified) {
        mWhy = why;
        mTalreviaId = talreviaId;
        mTalreviaType = talreviaType;
        mFeaturedTrackId = featuredTrackId;
        mLastModified = lastModified;
    }
}
