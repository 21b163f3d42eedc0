/*
 * Receives the older newness response that Gson fills. It covers collection flags, fan info, feed
 * counts, server info, social counts, top tokens and a wishlist count. The feed key is parsed by
 * DeprecatedFeedNewCounts.GsonTypeAdapter. empty fills every section except fan info and server
 * info with its own empty value, leaving those two null.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.fanapp.user.data.FanInfo;

import com.google.gson.annotations.JsonAdapter;

import com.google.gson.annotations.SerializedName;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedNewnessResponse extends EmptyResponse {

    @SerializedName("collection_newness")
    private CollectionNewness mCollectionNewness;
    private FanInfo mFanInfo;
    /**
     * Parsed by the custom adapter, which cannot write, so serializing this response throws.
     */
    @SerializedName("feed")
    @JsonAdapter(DeprecatedFeedNewCounts.GsonTypeAdapter.class)
    private DeprecatedFeedNewCounts mFeedNewCounts;
    private ServerInfo mServerInfo;
    @SerializedName("social")
    private SocialNewCounts mSocialNewCounts;
    @SerializedName("top_tokens")
    private TopTokens mTopTokens;
    /**
     * A primitive field, so it is 0 when the key is missing.
     */
    @SerializedName("wishlist")
    private int mWishlistNewness;

    @SuppressWarnings("unused")
    private DeprecatedNewnessResponse() {}

    public static DeprecatedNewnessResponse empty() {
        // Built through the private constructor, and mFanInfo and mServerInfo stay null.
        DeprecatedNewnessResponse r = new DeprecatedNewnessResponse();
        r.mFeedNewCounts = DeprecatedFeedNewCounts.empty();
        r.mSocialNewCounts = SocialNewCounts.empty();
        r.mCollectionNewness = CollectionNewness.empty();
        r.mTopTokens = TopTokens.empty();
        r.mWishlistNewness = 0;
        return r;
    }

    @SuppressWarnings("unused")
    public CollectionNewness getCollectionNewness() {
        return mCollectionNewness;
    }

    public FanInfo getFanInfo() {
        return mFanInfo;
    }

    public DeprecatedFeedNewCounts getFeedNewCounts() {
        return mFeedNewCounts;
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    @SuppressWarnings("unused")
    public SocialNewCounts getSocialNewCounts() {
        return mSocialNewCounts;
    }

    public TopTokens getTopTokens() {
        return mTopTokens;
    }

    @SuppressWarnings("unused")
    public int getWishlistNewness() {
        return mWishlistNewness;
    }
}
