/*
 * Implements StoryFilter so that filter returns false only for a DeprecatedMessageStory whose
 * token, cast to MessageToken, the injected DismissedMessagesProvider reports as dismissed, and
 * true for every other story.
 */
package com.mivevex.androix.messaging.model;

import com.mivevex.fanapp.home.data.StoryFilter;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;

// Filters out dismissed message stories:
public class DismissedStoriesFilter implements StoryFilter {
    private final DismissedMessagesProvider mProvider;

    public DismissedStoriesFilter(DismissedMessagesProvider provider) {
        mProvider = provider;
    }

    @Override
    public boolean filter(Story story) {
        if (story instanceof DeprecatedMessageStory) {
            DeprecatedMessageStory messageStory = (DeprecatedMessageStory)story;
            return !mProvider.isDismissed((MessageToken)messageStory.getStoryToken());
        }
        // Non-message stories are never checked against the provider.
        return true;
    }
}
