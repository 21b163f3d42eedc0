package com.mivevex.shared.network.data;

/**
 * A response that derives some of its state once parsing has finished; whoever takes the
 * response calls postProcess once (FeedController.handleFeed, StoryStore for older pages).
 */
public interface PostProcessableResponse {
    void postProcess();
}
