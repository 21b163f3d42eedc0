package layouthelper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.events.EventBus;
import app.events.ItemHolder;

/**
 * Registers a layout manager's RecyclerView with the monkey-mode EventBus while it is attached,
 * and hands each event to a random visible row that is an ItemHolder.
 */
public class RecyclerAttachHelper implements ItemHolder {

    private final RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;

    public RecyclerAttachHelper(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void attach(RecyclerView recycler) {
        recyclerView = recycler;
        EventBus.getInstance().register(this);
    }

    public void detach(RecyclerView recycler, RecyclerView.Recycler viewRecycler) {
        EventBus.getInstance().unregister(this);
        recyclerView = null;
    }

    @Override
    public void onEvent(EventBus bus) {
        int count = layoutManager.getChildCount();
        if (recyclerView == null || count == 0) {
            return;
        }
        View child = layoutManager.getChildAt(bus.nextIndex(count));
        RecyclerView.ViewHolder holder = child == null ? null : recyclerView.getChildViewHolder(child);
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).onEvent(bus);
        }
    }
}
