package com.mivevex.fanapp.feed;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.feed.data.FeedResponse;
import com.mivevex.shared.network.GsonRequest;

/**
 * The fan's story feed, newest page first.
 */
public class FeedApi extends FanAppAPI {
    private static final FeedApi INSTANCE = new FeedApi("/api/mobile");

    public FeedApi(String basePath) {
        super(basePath);
    }

    public static FeedApi getInstance() {
        return INSTANCE;
    }

    /**
     * The feed of the logged-in fan username; without a username, the feed a logged-out visitor
     * sees.
     */
    public GsonRequest<FeedResponse> getFeed(String username) {
        GsonRequest<FeedResponse> request = createRequest("feed", FeedResponse.class);
        request.getParams().put("username", username);
        request.setRequiresAuth(username != null);
        return request;
    }

    /**
     * The page of stories older than cursor.
     */
    public GsonRequest<FeedResponse> getFeedPage(String cursor, String username) {
        GsonRequest<FeedResponse> request = getFeed(username);
        request.getParams().put("older_than", cursor);
        return request;
    }
}
