/*
 * Story filter keyed on one band id: filter returns false only for a BandStory whose band id
 * equals the id given at construction, and true for every other story, band or not.
 */
package com.mivevex.androix.home.model;

import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.story.BandStory;
import com.mivevex.fanapp.home.data.story.Story;

public class RemoveBandStoriesFilter implements StoryFilter {

    private final long mBandIdToFilterOut;

    public RemoveBandStoriesFilter(long bandIdToFilterOut) {
        mBandIdToFilterOut = bandIdToFilterOut;
    }

    @Override
    public boolean filter(Story story) {
        if (!(story instanceof BandStory)) {
            return true;
        }
        BandStory bandStory = (BandStory) story;
        return bandStory.getBandId() != mBandIdToFilterOut;
    }
}
