/*
 * Response listing deleted collection items as strings, plus a sync date that getSyncDate returns
 * unconverted, unlike the deprecated responses that multiply it by 1000.
 */
package com.mivevex.fanapp.collection.data;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

public class DeletedCollectionItemsResponse extends EmptyResponse
{
    private List<String> mItems;
    @SerializedName("sync_date")
    private long mSyncDateSeconds;

    private DeletedCollectionItemsResponse()
    {
        // Starts with an empty list so getDeletedItems is not null before any items are filled in.
        mItems = new LinkedList<>();
    }

    public List<String> getDeletedItems()
    {
        return mItems;
    }

    public long getSyncDate()
    {
        return mSyncDateSeconds;
    }
}
