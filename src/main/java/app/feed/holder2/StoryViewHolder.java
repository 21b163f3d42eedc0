/*
 * Base RecyclerView holder for feed stories: each subclass fills its views in bind and returns the
 * bound story from getStory.
 */
package app.feed.holder2;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.fanapp.home.data.story.Story;

public abstract class StoryViewHolder extends RecyclerView.ViewHolder {
    public StoryViewHolder(View v) {
        super(v);
    }

    public abstract Story getStory();

    public abstract void bind(int position, int storyIndex, int numTiles, Story story, boolean lastForDate, View.OnClickListener listener);
}
