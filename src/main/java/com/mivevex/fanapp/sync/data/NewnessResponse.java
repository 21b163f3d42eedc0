/*
 * Receives the newness response that Gson fills, with the same keys as DeprecatedNewnessResponse.
 * Here the feed key is read into FeedNewCounts without the custom adapter. empty gives empty feed,
 * social, collection and token sections and a wishlist count of 0, while fan info and server info
 * stay null. Every other getter returns the parsed value, which may be null when the key is
 * missing.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.fanapp.feed.data.FeedNewCounts;
import com.mivevex.fanapp.user.data.FanInfo;

import com.google.gson.annotations.SerializedName;

import com.mivevex.shared.network.data.EmptyResponse;

public class NewnessResponse extends EmptyResponse {

    @SerializedName("collection_newness")
    private CollectionNewness collectionNewness;
    private FanInfo fanInfo;
    @SerializedName("feed")
    private FeedNewCounts feedNewCounts;
    private ServerInfo serverInfo;
    @SerializedName("social")
    private SocialNewCounts socialNewCounts;
    @SerializedName("top_tokens")
    private TopTokens topTokens;
    /**
     * A primitive field, so it is 0 when the key is missing.
     */
    @SerializedName("wishlist")
    private int wishlistNewness;

    /**
     * Used by Gson and by empty, so new instances come only from parsing or empty().
     */
    private NewnessResponse() {}


    /**
     * @return an instance of {@link NewnessResponse} with no collection newness, resync not required,
     * feed, social, topTokens newness data all empty too
     */
    public static NewnessResponse empty() {
        NewnessResponse r = new NewnessResponse();
        r.feedNewCounts = FeedNewCounts.empty();
        r.socialNewCounts = SocialNewCounts.empty();
        r.collectionNewness = CollectionNewness.empty();
        r.topTokens = TopTokens.empty();
        r.wishlistNewness = 0;
        return r;
    }


    public CollectionNewness getCollectionNewness() {
        return collectionNewness;
    }


    public FanInfo getFanInfo() {
        return fanInfo;
    }


    public FeedNewCounts getFeedNewCounts() {
        return feedNewCounts;
    }


    public ServerInfo getServerInfo() {
        return serverInfo;
    }


    public SocialNewCounts getSocialNewCounts() {
        return socialNewCounts;
    }


    public TopTokens getTopTokens() {
        return topTokens;
    }


    public int getWishlistNewness() {
        return wishlistNewness;
    }
}
