/*
 * Pull-to-refresh listener that first runs the parent's source refresh and then also asks the
 * shared feed controller to refresh.
 */
package app.feed3;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.androix.home.model.StorySource;

import services.AppServices;

public class FeedRefreshListener extends StoryRefreshListener
{
    public FeedRefreshListener(SwipeRefreshLayout layout, StorySource source)
    {
        super(layout, source);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();
        // Runs even when the parent returned early because its layout was gone.
        AppServices.getFeedController().refresh();
    }
}
