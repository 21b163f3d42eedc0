/*
 * Contract for one category of feed stories. Loading, refreshing, paging and removal return
 * Promises instead of blocking the caller, and changes are announced through the Observable that
 * getEventTarget returns.
 */
package com.mivevex.androix.home.model;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.data.Token;

import java.util.List;
import java.util.Observable;

public interface StorySource {

    Promise<List<Story>> getStories();

    Promise<Void> updateStories();

    Promise<Integer> fetchOlderStories();

    Promise<List<Story>> removeStory(Token storyToken);

    void storyHasBeenSeen(Story story);

    StoryGroup getCategory();

    boolean isActive();

    Observable getEventTarget();
}
