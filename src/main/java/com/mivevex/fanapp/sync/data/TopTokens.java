/*
 * Carries the top wishlist and top collection tokens. They are built either by the JSON library
 * through the annotated fields or by parse() from an org.json object, and both routes read the
 * same two keys.
 */
package com.mivevex.fanapp.sync.data;

import org.json.JSONObject;

import com.mivevex.shared.network.data.EmptyResponse;

import com.google.gson.annotations.SerializedName;

public class TopTokens extends EmptyResponse {

    /** Builds the tokens straight from a JSON object; missing keys become empty strings. */
    public static TopTokens parse(JSONObject obj) {
        // optString also turns a non-string value into its string form instead of failing.
        String top_wishlist = obj.optString("top_wishlist_token");
        String top_collection = obj.optString("top_collection_token");
        return new TopTokens(top_wishlist, top_collection);
    }

    /**
     * Gives the same result as parse() on an object that has neither key.
     */
    public static TopTokens empty(){
        return new TopTokens("", "");  
    }

    @SerializedName("top_wishlist_token")
    private String mTopWishlistToken;
    @SerializedName("top_collection_token")
    private String mTopCollectionToken;


    public String getTopWishlistToken() {
        return mTopWishlistToken;
    }

    public String getTopCollectionToken() {
        return mTopCollectionToken;
    }

    private TopTokens() { }

    private TopTokens(String top_wishlist, String top_collection) {
        mTopWishlistToken = top_wishlist;
        mTopCollectionToken = top_collection;
    }

    @Override
    public String toString() {
        return "<TopTokens collectionToken: " + mTopCollectionToken + " topWishlistToken: " + mTopWishlistToken + ">";
    }
}
