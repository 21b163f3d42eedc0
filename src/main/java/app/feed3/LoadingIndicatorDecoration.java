/*
 * A shared RecyclerView view pool whose limit of zero keeps no recycled views of the
 * loading-indicator view type. A single instance is created lazily on first request, and clearing
 * it empties the pool but keeps the instance.
 */
package app.feed3;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;

public class LoadingIndicatorDecoration extends RecyclerView.RecycledViewPool
{
    public static LoadingIndicatorDecoration instance = null;

    public LoadingIndicatorDecoration()
    {
        // A limit of zero means holders of this view type are not kept for reuse.
        setMaxRecycledViews(R.id.feed_loading_indicator, 0);
    }

    public static LoadingIndicatorDecoration getInstance()
    {
        if (instance == null)
        {
            instance = new LoadingIndicatorDecoration();
        }
        return instance;
    }

    public static void clearInstance()
    {
        if (instance != null)
        {
            // Empties the pool but leaves the instance in place, so later callers reuse it.
            instance.clear();
        }
    }

    @Override
    public void putRecycledView(RecyclerView.ViewHolder holder)
    {
        super.putRecycledView(holder);
    }
}
