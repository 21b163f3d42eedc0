/*
 * Records a view for each story on screen whenever the list comes to rest, and only while the user
 * is logged in. It requires a LinearLayoutManager to find the first and last visible positions. It
 * reads the story from each visible StoryViewHolder and reports it to the story controller. A
 * story that stays on screen across several idle states is recorded each time.
 */
package app.feed3;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.holder2.StoryViewHolder;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.network.Login;

import services.AppServices;

public class StoryViewTracker extends RecyclerView.OnScrollListener
{
    public StoryViewTracker() {}

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        // Only the idle state counts, so stories passed over during a scroll or fling are not
        // recorded.
        if (newState == RecyclerView.SCROLL_STATE_IDLE)
        {
            RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();

            // Other layout managers are ignored.
            if (layout instanceof LinearLayoutManager)
            {
                trackVisibleStories(recyclerView, (LinearLayoutManager) layout);
            }
        }
    }

    public final void trackVisibleStories(RecyclerView recyclerView, LinearLayoutManager layout)
    {
        int firstVisible = layout.findFirstVisibleItemPosition();
        int lastVisible = layout.findLastVisibleItemPosition();

        // Don't bother tracking story views if there's no one to track with.
        if (! Login.getInstance().isLoggedIn())
        {
            return;
        }

        // NO_POSITION comes back when nothing is laid out.
        if (firstVisible != RecyclerView.NO_POSITION && lastVisible != RecyclerView.NO_POSITION)
        {
            // Example: first 3, last 6 checks positions 3, 4, 5 and 6, so four holders.
            for (int i = firstVisible; i <= lastVisible && i != RecyclerView.NO_POSITION; i++)
            {
                View child = layout.findViewByPosition(i);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

                // Rows with other holder types are skipped.
                if (holder instanceof StoryViewHolder)
                {
                    Story story = ((StoryViewHolder) holder).getStory();

                    if (story != null)
                    {
                        AppServices.getStoryController().recordStoryView(story);
                    }
                }
            }
        }
    }
}
