/*
 * Wraps a wishlist response: the list of items and a sync date that is returned exactly as stored,
 * with no unit conversion.
 */
package com.mivevex.fanapp.wishlist.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class WishlistInfoResponse extends EmptyResponse {

    private WishlistInfoResponse() {}



    private List<WishlistItem> mItems;

    private long syncDate;





    public List<WishlistItem> getItems() { return mItems; }

    public long getSyncDate() { return syncDate; }
}
