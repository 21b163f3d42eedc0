/*
 * Story filter keyed on one fan id: filter returns false only for a FanStory by that fan whose
 * type is not "np", and true for everything else, including non-fan stories.
 */
package com.mivevex.androix.home.model;

import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.story.FanStory;
import com.mivevex.fanapp.home.data.story.Story;

public class RemoveFanStoriesFilter implements StoryFilter {

    private final long mFanIdToFilterOut;

    public RemoveFanStoriesFilter(long fanIdToFilterOut) {
        mFanIdToFilterOut = fanIdToFilterOut;
    }

    @Override
    public boolean filter(Story story) {
        if (!(story instanceof FanStory)) {
            return true;
        }
        FanStory fanStory = (FanStory) story;
        // Stories of type "np" pass whatever their fan id is, and getStoryType must not return
        // null here.
        if (fanStory.getStoryType().equals("np")) {
            return true;
        }
        return fanStory.getFanId() != mFanIdToFilterOut;
    }
}
