package app.feed.layout;

import com.mivevex.fanapp.home.data.story.Story;

/**
 * Lays out one kind of story as a group of rows; each row's view type is an R.id that
 * StoryViewHolderFactory turns into a holder.
 */
public interface StoryLayout {
  boolean matches(Story story);

  int getItemCount(Story story);

  int getLayoutId(Story story, int position);
}
