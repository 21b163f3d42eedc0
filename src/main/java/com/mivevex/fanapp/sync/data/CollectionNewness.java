/*
 * Carries four flags about a fan's collection: new items, updated items, deleted items and whether
 * a full resync is required. Gson can fill it through the SerializedName keys and the private
 * no-arg constructor. The same keys can also be read from an org.json object by parse. empty gives
 * all four flags false, and hasAnyNewness combines the first three.
 */
package com.mivevex.fanapp.sync.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CollectionNewness {

    @SerializedName("collection")
    private boolean mHasNewItems;
    @SerializedName("collection_updates")
    private boolean mHasUpdatedItems;
    @SerializedName("collection_deletions")
    private boolean mHasDeletedItems;
    @SerializedName("resync_required")
    private boolean mResyncRequired;

    @SuppressWarnings("unused")
    private CollectionNewness() {}

    private CollectionNewness(boolean hasNewItems, boolean hasUpdatedItems, boolean hasDeletedItems, boolean resyncRequired) {
        mHasNewItems = hasNewItems;
        mHasUpdatedItems = hasUpdatedItems;
        mHasDeletedItems = hasDeletedItems;
        mResyncRequired = resyncRequired;
    }

    /**
     * @return an instance of {@link CollectionNewness} with no new items, resync not required
     */
    public static CollectionNewness empty() {
        return new CollectionNewness(false, false, false, false);
    }

    /**
     * optBoolean gives false for a missing key, so {"collection": true} yields only new items. The
     * argument must be non-null.
     */
    public static CollectionNewness parse(JSONObject responseJsonObject) {
        boolean hasData = responseJsonObject.optBoolean("collection");
        boolean hasUpdatesData = responseJsonObject.optBoolean("collection_updates");
        boolean hasDeletionsData = responseJsonObject.optBoolean("collection_deletions");
        boolean resyncData = responseJsonObject.optBoolean("resync_required");
        return new CollectionNewness(hasData, hasUpdatesData, hasDeletionsData, resyncData);
    }

    /**
     * The resync flag is left out on purpose, so an object with only resync_required true returns
     * false here.
     */
    public boolean hasAnyNewness(){
        return mHasNewItems || mHasUpdatedItems || mHasDeletedItems;
    }

    public boolean hasDeletedItems(){
        return mHasDeletedItems;
    }

    public boolean hasNewItems(){
        return mHasNewItems;
    }

    public boolean hasUpdatedItems(){
        return mHasUpdatedItems;
    }

    public boolean isResyncRequired() {
        return mResyncRequired;
    }

    @Override
    public String toString() {
        // Prints the four flags through their getters.
        return "<CollectionNewNess hasNew: " + hasNewItems() + " hasUpdated: " + hasUpdatedItems()
                + " hasDeleted: " + hasDeletedItems() + " resyncRequired: " + isResyncRequired() + ">";
    }

}
