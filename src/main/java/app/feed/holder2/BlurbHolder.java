/*
 * Shows a story's description text in a single TextView: the view is looked up once at
 * construction, and each bind stores the story for getStory and writes its description there.
 */
package app.feed.holder2;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.Story;

public class BlurbHolder extends StoryViewHolder {
  public TextView blurb;
  public Story story;

  public BlurbHolder(View itemView) {
    super(itemView);
    initViews(itemView);
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;

    // The cast requires a NewNotableStory, so any other story type throws ClassCastException here,
    // after the story field is already set.
    NewNotableStory notable = (NewNotableStory) story;
    blurb.setText(notable.getDescription());
  }

  public final void initViews(View view) {
    blurb = view.findViewById(R.id.blurb);
  }
}
