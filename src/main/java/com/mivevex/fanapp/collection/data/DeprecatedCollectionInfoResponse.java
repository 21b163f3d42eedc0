/*
 * Deprecated collection listing with a sync date stored in seconds; VERSION is fixed at 1.
 */
package com.mivevex.fanapp.collection.data;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class DeprecatedCollectionInfoResponse extends EmptyResponse
{
    private List<CollectionItem> mItems;
    @SerializedName("sync_date")
    private long mSyncDateSeconds;

    private DeprecatedCollectionInfoResponse()
    {
        mItems = new LinkedList<>();
    }

    public List<CollectionItem> getItems()
    {
        return mItems;
    }

    public long getSyncDateMillis()
    {
        // The field is a long, so the multiplication cannot overflow int; for example, 1700
        // seconds gives 1700000.
        return mSyncDateSeconds * 1000;
    }

    public static final int VERSION = 1;

}
