/*
 * Pull-to-refresh listener: it shows the spinner, asks the story source to update, logs any error,
 * and hides the spinner in a completion callback on the main thread. The layout is held weakly; if
 * it is already gone, no update is started at all. startRefresh runs the same path for refreshes
 * that do not come from a pull gesture.
 */
package app.feed3;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.androix.home.model.StorySource;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class StoryRefreshListener implements SwipeRefreshLayout.OnRefreshListener
{
    public final StorySource source;
    /**
     * Weak, so a pending refresh does not keep the layout alive.
     */
    public final WeakReference<SwipeRefreshLayout> layoutRef;

    public StoryRefreshListener(SwipeRefreshLayout layout, StorySource source)
    {
        this.layoutRef = new WeakReference<>(layout);
        this.source = source;
    }

    /**
     * Starts a refresh as if the user had pulled the list down.
     */
    public void startRefresh()
    {
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        final SwipeRefreshLayout layout = layoutRef.get();

        if (layout == null)
        {
            // No layout means no spinner to manage, so the update is skipped entirely.
            return;
        }

        layout.setRefreshing(true);
        source.updateStories()
              .onError(new Promise.ErrorCallback()
              {
                  @Override
                  public void onFailure(String errorMessage, Throwable error)
                  {
                      // Only logs; clearing the spinner is left to the completion callback.
                      BCLog.uiLog.error(error, errorMessage);
                  }
              })
              .onCompletion(new Promise.MainThreadCompletionCallback()
              {
                  @Override
                  public void runOnMain()
                  {
                      // Looked up again because the layout may have been released while the update
                      // ran.
                      SwipeRefreshLayout layout = layoutRef.get();

                      if (layout != null)
                      {
                          layout.setRefreshing(false);
                      }
                  }
              });
    }
}
