/*
 * Reuses the talrevia feed row for message stories and builds its body model from the story cast
 * to DeprecatedMessageStory; any other Story type fails that cast.
 */
package app.messaging.holder;

import android.view.View;

import app.feed.holder2.TalreviaHolder;

import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class SubscriptionStoryHolder extends TalreviaHolder {
    public SubscriptionStoryHolder(View view) {
        super(view);
    }

    @Override
    public BodyModel createInfo(final Story s) {
        return new BodyModel((DeprecatedMessageStory)s);
    }
}
