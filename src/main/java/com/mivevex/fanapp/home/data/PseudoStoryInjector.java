package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.home.data.story.Story;

import java.util.List;

/**
 * Adds pseudo stories to a group's stories; it may add but never remove.
 */
public interface PseudoStoryInjector {
  List<Story> inject(StoryGroup group, List<Story> stories);
}
