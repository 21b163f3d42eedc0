package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.home.data.story.Story;

/**
 * Maps a story to its replacement (or to itself).
 */
public interface StoryMutator {
  Story mutate(Story story);
}
