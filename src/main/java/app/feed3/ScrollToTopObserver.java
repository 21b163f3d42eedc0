/*
 * Adapter observer that scrolls the list back to its first item whenever items are inserted at
 * position 0, so new items at the top come into view. The RecyclerView is held weakly, and nothing
 * happens once it is gone.
 */
package app.feed3;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ScrollToTopObserver extends RecyclerView.AdapterDataObserver
{
    private static final int INSERT_INDEX = 0;

    public final WeakReference<RecyclerView> recyclerRef;

    public ScrollToTopObserver(RecyclerView recycler)
    {
        this.recyclerRef = new WeakReference<>(recycler);
    }

    @Override
    public void onItemRangeInserted(int startIndex, int itemCount)
    {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
        {
            return;
        }

        // Insertions that start anywhere else, such as pages appended at the end, leave the scroll
        // position alone.
        if (startIndex == INSERT_INDEX)
        {
            recycler.scrollToPosition(0);
        }
    }
}
