/*
 * Story filter keyed on one discover spec id: filter returns false only for a DiscoverFollowStory
 * whose spec id matches the constructor's id, and true for other story types and other specs.
 */
package com.mivevex.androix.home.model;

import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.story.DiscoverFollowStory;
import com.mivevex.fanapp.home.data.story.Story;

public class RemoveDiscoverStoriesFilter implements StoryFilter {

    private final long mSpecIdToFilterOut;

    public RemoveDiscoverStoriesFilter(long specIdToFilterOut) {
        mSpecIdToFilterOut = specIdToFilterOut;
    }

    @Override
    public boolean filter(Story story) {
        if (!(story instanceof DiscoverFollowStory)) {
            return true;
        }
        DiscoverFollowStory discStory = (DiscoverFollowStory) story;
        // The story's discover spec must be non-null here, or this line throws a
        // NullPointerException.
        return (discStory.getDiscoverSpec().getID() != mSpecIdToFilterOut);
    }
}
