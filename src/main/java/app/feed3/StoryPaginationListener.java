/*
 * Paging runs through three shared fields: loading, noMoreStories and failureCount. onScrolled
 * starts a fetch only when none of them blocks it. The fetch is posted to the list, shows the
 * loading row, and calls the source's fetchOlderStories. The result comes back on the main thread
 * as onLoadComplete or onLoadFailed. The constructor registers this object as an observer of the
 * source's event target, so update can re-enable paging on StoriesChanged.
 */
package app.feed3;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.StoryFeedAdapter;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import app.feed.events.StoriesChanged;

/**
 * Listen for scrolls on the stories RecyclerView and when we scroll near the bottom,
 * let the stories data source decide if it needs to load more data.
 */
public class StoryPaginationListener extends RecyclerView.OnScrollListener implements Observer
{
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Weak references to the adapter and layout manager let the list be released; scrolling does
     * nothing once either is cleared.
     */
    public final WeakReference<StoryFeedAdapter> adapterRef;

    public WeakReference<LinearLayoutManager> layoutManager;
    /**
     * True from the moment a fetch is triggered until it completes or fails, so further scroll
     * callbacks queue no second fetch.
     */
    public boolean loading = false;
    /**
     * Consecutive failures; reset by a success or by StoriesChanged.
     */
    public int failureCount = 0;

    /**
     * Set when the last fetch loaded zero stories.
     */
    public boolean noMoreStories;

    public StoryPaginationListener(LinearLayoutManager layoutManager,
                                   StoryFeedAdapter adapter)
    {
        this.layoutManager = new WeakReference<>(layoutManager);
        this.adapterRef = new WeakReference<>(adapter);
        // The adapter must already have its source, since registration happens here.
        adapter.getSource().getEventTarget().addObserver(this);
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy)
    {
        final LinearLayoutManager layout = layoutManager.get();
        final StoryFeedAdapter adapter = adapterRef.get();

        if (layout != null && adapter != null)
        {
            // Example: itemCount 30, lastVisible 21 gives 9, which is within the offset of 10, so
            // paging triggers; lastVisible 19 gives 11, so it does not.
            int itemCount = layout.getItemCount();
            int lastVisibleItem = layout.findLastVisibleItemPosition();

            int pageTriggerOffset = 10;

            // Only trigger once the feed holds more than a few stories
            boolean haveLoadedFirstPage = (adapter.stories.size() > 4);

            // Trigger paging once we get too near the bottom
            if (!this.loading && !this.noMoreStories && haveLoadedFirstPage &&
                    itemCount - lastVisibleItem <= pageTriggerOffset)
            {
                // Stop trying after two failures in a row.
                if (failureCount < 2)
                {
                    // Set synchronously, before the post, because the posted work runs later and
                    // more scroll events may arrive first.
                    this.loading = true;
                    rv.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showLoadingIndicator();

                            // Both callbacks are main-thread variants, so the state changes in
                            // onLoadComplete and onLoadFailed happen on the main thread.
                            adapter.getSource().fetchOlderStories()
                                   .onValue(new Promise.MainThreadValueCallback<Integer>()
                                   {
                                       @Override
                                       public void acceptOnMain(Integer storiesLoaded)
                                       {
                                           // Zero stories returned marks the end of the feed until
                                           // a StoriesChanged event arrives.
                                           onLoadComplete(storiesLoaded > 0);
                                       }
                                   })
                                   .onError(new Promise.MainThreadErrorCallback()
                                   {
                                       @Override
                                       public void rejectOnMain(String errorMessage, Throwable e)
                                       {
                                           onLoadFailed(e);
                                       }
                                   });
                        }
                    });
                }
            }
        }
    }

    public final void onLoadComplete(boolean moreStoriesAvailable)
    {
        // A success clears the failure streak and hides the loading row.
        this.noMoreStories = !moreStoriesAvailable;
        this.loading = false;
        failureCount = 0;

        StoryFeedAdapter adapter = adapterRef.get();
        if (adapter != null)
        {
            adapter.setLoadingState(false);
        }
    }

    /**
     * Two failures in a row stop onScrolled from fetching until a StoriesChanged event or a success
     * resets failureCount.
     */
    public final void onLoadFailed(Throwable e)
    {
        LOG.warn(e, "Error loading more stories");
        this.loading = false;
        // Reaching 2 makes onScrolled skip fetching.
        failureCount += 1;

        StoryFeedAdapter adapter = adapterRef.get();
        if (adapter != null)
        {
            adapter.setLoadingState(false);
        }
    }

    public final void showLoadingIndicator()
    {
        // Already true when reached from onScrolled; it is set again together with the adapter's
        // loading row.
        this.loading = true;

        StoryFeedAdapter adapter = adapterRef.get();
        if (adapter != null)
        {
            adapter.setLoadingState(true);
        }
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // New content may mean older stories exist again, so paging is re-enabled, failures
        // included.
        if (arg instanceof StoriesChanged)
        {
            // Clears both the end-of-feed flag and the failure streak, so the next near-bottom
            // scroll can fetch again.
            this.noMoreStories = false;
            failureCount = 0;
        }
    }
}
