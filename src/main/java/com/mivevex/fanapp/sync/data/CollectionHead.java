package com.mivevex.fanapp.sync.data;

import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Collection and wishlist items of a fan, as delivered by the server.
 */
public class CollectionHead {

    private List<Item> collectionItems;
    private long fanID;
    private long generated;
    private List<Item> wishlistItems;
    /**
     * bandIDs defaults to an empty list. The two item lists have no default, which is why their
     * getters fall back.
     */
    private List<Long> bandIDs = new ArrayList<Long>();

    /**
     * Private, so instances come only from deserialization.
     */
    private CollectionHead() {}


    /**
     * @return list of band IDs
     */
    public List<Long> getBandIDs() {
        return bandIDs;
    }


    /**
     * @return collection item list from server, or an empty list if there is none.
     */
    public List<Item> getCollectionItems() {
        // This returns a fresh empty list on every call when the server sent none. Adding to it
        // does not store anything here. When the list is present, the stored list itself is
        // returned.
        if (collectionItems == null) {
            return new LinkedList<Item>();
        }
        else {
            return collectionItems;
        }
    }


    /**
     * The fan associated with this collection.
     *
     * @return collection owner fan ID.
     */
    public long getFanID() {
        return fanID;
    }


    /**
     * @return generated time in seconds
     */
    public long getGeneratedSeconds() {
        return generated;
    }


    /**
     * @return wishlist item list from server, or an empty list if there is none.
     */
    public List<Item> getWishlistItems() {
        // Same fallback as getCollectionItems(): a new, unattached list is returned when none was
        // sent.
        if (wishlistItems == null) {
            return new LinkedList<Item>();
        }
        else {
            return wishlistItems;
        }
    }

    /**
     * One collection or wishlist entry. Boxed fields (Long, Integer) are null when the server
     * omits them, while primitive ones read as 0 or false.
     */
    public static class Item {

        /**
         * The date fields go through BCGson.JsonDateTypeAdapter rather than plain number parsing.
         */
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long added;
        private String albumArtist;
        private Long albumID;
        private String albumTitle;
        private Long artID;
        private String artist;
        private long bandID;
        private boolean hidden;
        private Integer index;
        private long itemID;
        private String itemType;
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long purchased;
        private String title;
        private long talreviaID;
        private String talreviaKey;
        private String talreviaType;
        @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
        private Long updated;

        private Item() {}


        /**
         * @return time the item was added to the collection, or null
         */
        public Long getAdded() {
            return added;
        }


        /**
         * @return album-only artist name
         */
        public String getAlbumArtist() {
            return albumArtist;
        }


        /**
         * @return album ID
         */
        public Long getAlbumID() {
            return albumID;
        }


        /**
         * @return album-only title
         */
        public String getAlbumTitle() {
            return albumTitle;
        }


        /**
         * @return art ID
         */
        public Long getArtID() {
            return artID;
        }


        /**
         * @return artist name
         */
        public String getArtist() {
            return artist;
        }


        /**
         * @return band ID
         */
        public long getBandID() {
            return bandID;
        }


        /**
         * @return index
         */
        public Integer getIndex() {
            return index;
        }


        /**
         * @return item ID: identifies item in collection
         */
        public long getItemID() {
            return itemID;
        }


        /**
         * @return item type
         */
        public String getItemType() {
            return itemType;
        }


        /**
         * @return time the item was purchased, or null
         */
        public Long getPurchased() {
            return purchased;
        }


        /**
         * @return title
         */
        public String getTitle() {
            return title;
        }


        /**
         * @return talrevia ID
         */
        public long getTalreviaID() {
            return talreviaID;
        }


        /**
         * @return ID key
         */
        public String getTalreviaKey() {
            return talreviaKey;
        }


        /**
         * @return talrevia type
         */
        public String getTalreviaType() {
            return talreviaType;
        }


        /**
         * @return time the item was updated, or null
         */
        public Long getUpdated() {
            return updated;
        }


        /**
         * @return hidden flag
         */
        public boolean isHidden() {
            return hidden;
        }
    }
}
