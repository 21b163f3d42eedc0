/*
 * Binds a message story's text into a single TextView as linkified, tappable content for a feed
 * row. bind stores the story so getStory can hand it back, and it ignores the position and
 * click-listener arguments.
 */
package app.messaging.holder;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.feed.holder2.StoryViewHolder;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class ArtistMessageHolder extends StoryViewHolder {
    public final TextView messageText;
    public DeprecatedMessageStory story;

    public ArtistMessageHolder(View view) {
        super(view);

        messageText = view.findViewById(R.id.artist_message);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int index, int headerPos, int storyCount, Story s,
                     boolean hasBottomSpace, final View.OnClickListener clickListener) {
        // The cast throws ClassCastException if any other Story subtype is bound to this holder.
        story = (DeprecatedMessageStory)s;

        messageText.setText(Utils.linkify(story.getMessage(), false));
        // Without LinkMovementMethod, the spans from linkify are drawn but tapping them does
        // nothing.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
