package com.mivevex.fanapp.collection.data;

/**
 * Body of a collection_update call: an action on one collection item.
 */
public class CollectionUpdateRequestData {

    private final String mAction;
    private final long mId;
    private final boolean mAudioFormat;
    private final long mItemLastModified;

    public CollectionUpdateRequestData(String action, long id, boolean audioFormat, long itemLastModified) {
        mAction = action;
        mId = id;
        mAudioFormat = audioFormat;
        mItemLastModified = itemLastModified;
    }
}
