/*
 * Response listing updated collection items as strings, with a sync date that getSyncDate returns
 * unconverted.
 */
package com.mivevex.fanapp.collection.data;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class UpdatedCollectionItemsResponse extends EmptyResponse
{
    private long syncDate;
    /**
     * Created at declaration so the list starts empty rather than null.
     */
    private final List<String> items = new LinkedList<>();

    private UpdatedCollectionItemsResponse(){}

    public long getSyncDate()
    {
        return syncDate;
    }

    public List<String> getUpdatedItems()
    {
        return items;
    }
}
