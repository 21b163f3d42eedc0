/*
 * Wraps an older wishlist response: a list of wishlist items plus a sync date that the JSON key
 * sync_date delivers in seconds.
 */
package com.mivevex.fanapp.wishlist.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class DeprecatedWishlistInfoResponse extends EmptyResponse {

    public static final int VERSION = 1;

    private DeprecatedWishlistInfoResponse() {}



    private List<WishlistItem> mItems;





    public List<WishlistItem> getItems() { return mItems; }



    /**
     * Converts the stored seconds to milliseconds, so a sync_date of 1700 yields 1700000.
     */
    public long getSyncDateMillis() { return mSyncDateSeconds * 1000; }

    @SerializedName("sync_date")
    private long mSyncDateSeconds;

}
