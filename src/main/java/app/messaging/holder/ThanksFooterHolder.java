/*
 * Fills a footer line with a thanks message built from the story's date and band name. The
 * application object is taken from the view's context once, in the constructor, and formats the
 * string resource on each bind.
 */
package app.messaging.holder;

import android.view.View;
import android.widget.TextView;

import app.feed.holder2.StoryViewHolder;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

public class ThanksFooterHolder extends StoryViewHolder {
    public final FanApp app;
    public final TextView footerText;
    public DeprecatedMessageStory story;

    public ThanksFooterHolder(View view) {
        super(view);

        app = (FanApp)view.getContext().getApplicationContext();
        footerText = view.findViewById(R.id.footer_text);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int index, int headerPos, int storyCount, Story s,
                     boolean hasBottomSpace, final View.OnClickListener clickListener) {
        story = (DeprecatedMessageStory)s;

        // The resource placeholders receive the formatted date first, as seconds from milliseconds
        // divided by 1000, and then the band name.
        String text = app.getString(R.string.subscription_thanks_footer,
                Utils.formatDate(itemView.getResources(), (s.getStoryDateMillis() / 1000L), false),
                story.getBandName());
        footerText.setText(text);
    }
}
