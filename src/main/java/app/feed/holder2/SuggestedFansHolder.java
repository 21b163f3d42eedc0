/*
 * Shows a horizontally scrolling row of suggested fans. The constructor configures the nested
 * RecyclerView once with a recycled view pool, a horizontal layout manager and a nested-scroll
 * touch listener. Each bind gives it a new FanSuggestionAdapter built from the story's fan list
 * and sets the title's visibility.
 */
package app.feed.holder2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.home.data.story.SuggestedFansStory;

import app.feed.FanSuggestionAdapter;
import app.feed3.LoadingIndicatorDecoration;
import app.recycler.NestedScrollTouchListener;

public class SuggestedFansHolder extends StoryViewHolder {
  public Story story;

  public SuggestedFansHolder(View itemView) {
    super(itemView);
    RecyclerView recyclerView = itemView.findViewById(R.id.suggestions);
    recyclerView.setRecycledViewPool(LoadingIndicatorDecoration.getInstance());
    recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
    recyclerView.addOnItemTouchListener(new NestedScrollTouchListener());
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;

    RecyclerView fans = itemView.findViewById(R.id.suggestions);
    // Only SuggestedFansStory stories get a new adapter; other types keep whatever adapter the row
    // already had.
    if (story instanceof SuggestedFansStory) {
      FanSuggestionAdapter adapter = new FanSuggestionAdapter((((SuggestedFansStory) story).getSuggestedFans()), 4);
      fans.setNestedScrollingEnabled(false);
      fans.setAdapter(adapter);
    }

    View title = itemView.findViewById(R.id.suggestions_title);
    // The title shows only when count is positive, so a count of zero hides it.
    title.setVisibility((count > 0) ? View.VISIBLE : View.GONE);
  }
}
