package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.home.data.story.Story;

/**
 * Decides which stories stay in a list.
 */
public interface StoryFilter {
  /**
   * @return true to keep the story
   */
  boolean filter(Story story);
}
