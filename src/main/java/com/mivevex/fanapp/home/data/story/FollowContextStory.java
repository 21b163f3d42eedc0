package com.mivevex.fanapp.home.data.story;

/**
 * A story shown because of a follow, which the context explains.
 */
public interface FollowContextStory extends Story {
  FollowContext getFollowContext();
}
