package com.mivevex.fanapp.wishlist.data;

import java.util.List;

import api.EmptyResponse;
import di.c_2;

@Deprecated
public class DeprecatedWishlistInfoResponse extends EmptyResponse {

    public static final int VERSION = 1;

    /**
     * The constructor is private, so instances are made only through reflection or from inside
     * this class.
     */
    private DeprecatedWishlistInfoResponse() {}



    private List<WishlistItem> mItems;





    public List<WishlistItem> getItems() { return mItems; }



    /**
     * The server value is in seconds and is scaled to milliseconds in long arithmetic, e.g.
     * 1700000000 becomes 1700000000000.
     */
    public long getSyncDateMillis() { return mSyncDateSeconds * 1000; }

    @c_2("sync_date")
    private long mSyncDateSeconds;

}
