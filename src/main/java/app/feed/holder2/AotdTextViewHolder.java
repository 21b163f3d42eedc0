package app.feed.holder2;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.AlbumOfTheDayStory;
import com.mivevex.fanapp.home.data.story.Story;

/**
 * Text of an album-of-the-day story: its short description, which a tap swaps for the full
 * write-up and back.
 */
public class AotdTextViewHolder extends StoryViewHolder {
  public final TextView text;
  public Story story;
  public boolean showingFullText;

  public AotdTextViewHolder(View itemView) {
    super(itemView);
    text = itemView.findViewById(R.id.aotd_text);
    text.setOnClickListener(v -> toggleFullText());
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    // A recycled row starts collapsed again.
    showingFullText = false;
    showText();
  }

  public final void toggleFullText() {
    // Only stories with a write-up beyond the description expand.
    if (story instanceof AlbumOfTheDayStory && !TextUtils.isEmpty(((AlbumOfTheDayStory) story).getFullText())) {
      showingFullText = !showingFullText;
      showText();
    }
  }

  public final void showText() {
    if (!(story instanceof AlbumOfTheDayStory)) {
      text.setText(null);
      return;
    }
    AlbumOfTheDayStory aotd = (AlbumOfTheDayStory) story;
    text.setText(showingFullText ? aotd.getFullText() : aotd.getDescription());
  }
}
