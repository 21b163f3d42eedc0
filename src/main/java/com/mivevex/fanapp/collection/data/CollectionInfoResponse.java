/*
 * Carries a sync date and a list of collection items; the list starts empty, is never reassigned,
 * and getItems returns that same mutable list.
 */
package com.mivevex.fanapp.collection.data;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class CollectionInfoResponse extends EmptyResponse {
    private long                  syncDate;

    private final List<CollectionItem> items = new LinkedList<>();

    private CollectionInfoResponse() {
    }

    public List<CollectionItem> getItems()    { return items;    }
    public long                 getSyncDate() { return syncDate; }
}
