package com.mivevex.fanapp.wishlist.data;

import com.mivevex.fanapp.collection.data.CollectionEntry;

/**
 * A wishlist item in the summary form the collection lists show.
 */
public class WishlistEntry extends CollectionEntry {

    public WishlistEntry(WishlistItem item) {
        super(item.getToken(), item.getTalreviaType(), item.getTalreviaID(), item.getTitle(),
              item.getArtist() != null ? item.getArtist() : item.getBandName(), item.getBandID(),
              item.getArtID(), null, null, null, item.isPreorder(), false, item.getModDate(), 0, null, null, 0);
    }
}
