package com.mivevex.fanapp.home.data.story;

/**
 * An editorial story of the featured group.
 */
public interface FeaturedStory extends Story {
  int getGenreId();
}
