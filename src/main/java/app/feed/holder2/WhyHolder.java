/*
 * Shows a story's "why" text with its links made tappable. bind stores the story, linkifies the
 * text read from it as a TalreviaStory, and sets a LinkMovementMethod so the TextView handles taps
 * on the links.
 */
package app.feed.holder2;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.TalreviaStory;

public class WhyHolder extends StoryViewHolder {

  public Story story;

  public WhyHolder(View itemView) {
    super(itemView);
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    TextView whyView = itemView.findViewById(R.id.why);
    // The story must be a TalreviaStory, or the cast throws.
    String why = ((TalreviaStory)story).getWhy();
    whyView.setText(Utils.linkify(why, false));
    // Without the movement method, the link spans would display but not respond to taps.
    whyView.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
