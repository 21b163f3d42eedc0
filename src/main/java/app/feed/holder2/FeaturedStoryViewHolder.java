/*
 * Fills the header of a featured feed story: a type label, a formatted date and an optional genre
 * name. bind only stores the story and hands it to bindStory. The story must be a FeaturedStory,
 * and the genre row is shown only when the genre lookup succeeds. onEvent ignores events.
 */
package app.feed.holder2;

import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.HomeGenreItem;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.story.AlbumOfTheDayStory;
import com.mivevex.fanapp.home.data.story.FeaturedStory;
import com.mivevex.fanapp.home.data.story.NewNotableStory;
import com.mivevex.fanapp.home.data.story.Story;

import services.AppServices;
import app.events.ItemHolder;
import app.events.EventBus;

public class FeaturedStoryViewHolder extends StoryViewHolder implements ItemHolder {
    public TextView typeText;
    public TextView dateText;
    public TextView genreText;

    public Story story;

    public FeaturedStoryViewHolder(View v) {
        super(v);
        bindViews(v);
    }

    @Override
    public void onEvent(EventBus bus) { }

    @Override
    public Story getStory() { return story; }

    @Override
    public void bind(int position, int numItems, int numColumns, Story story, boolean isLastForDate, View.OnClickListener listener) {
        this.story = story;
        bindStory(this.story);
    }

    public final void bindViews(View view) {
        typeText = view.findViewById(R.id.story_type);
        dateText = view.findViewById(R.id.story_date);
        genreText = view.findViewById(R.id.story_genre);
    }

    /**
     * Only NewNotableStory and AlbumOfTheDayStory set a type label; for any other subtype typeText
     * keeps whatever it showed before.
     */
    public void bindStory(Story story) {
        if (story instanceof NewNotableStory) {
            typeText.setText(R.string.feed_story_type_newnotable);
        }
        else if (story instanceof AlbumOfTheDayStory) {
            typeText.setText(R.string.feed_story_type_aotd);
        }

        // Converts milliseconds to whole seconds for formatDate; for example, 1500 ms becomes 1.
        dateText.setText(Utils.formatDate(itemView.getResources(), story.getStoryDateMillis() / 1000L, false));

        // Hidden first so a recycled view never shows a stale genre; it becomes visible again only
        // if the id is above 0 and the lookup returns a genre.
        genreText.setVisibility(View.GONE);

        // Throws ClassCastException if the story is not a FeaturedStory.
        FeaturedStory featured = (FeaturedStory)story;
        HomeGenreItem genre = null;
        if (featured.getGenreId() > 0) { genre = AppServices.getGenreController().getGenre(featured.getGenreId()); }

        if (genre != null) {
            genreText.setText(genre.getDisplayName());
            genreText.setVisibility(View.VISIBLE);
        }
    }
}
