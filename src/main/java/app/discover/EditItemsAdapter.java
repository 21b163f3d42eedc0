/*
 * Backs a RecyclerView screen where the user checks, deletes and drag-reorders DiscoverCustomItem
 * entries. The full list, deleted entries included, stays in items, and each adapter position maps
 * to a list index by skipping deleted entries. Check boxes in ItemViewHolder feed selectedItems
 * through setSelected, and deleteSelected marks those items deleted. Drag callbacks from
 * DragSortController move items and renumber their order. Changes reach the owning screen through
 * ItemsChangeListener.
 */
package app.discover;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.dragsort.DragSortController;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverCustomItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class EditItemsAdapter extends RecyclerView.Adapter<EditItemsAdapter.ItemViewHolder> implements DragSortController.Listener, DragSortController.Callback {

  public interface ItemsChangeListener {
    void onSelectionChanged(EditItemsAdapter adapter, int selectionSize);
    void onAllDeleted(EditItemsAdapter adapter);
  }

  public static class ItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
    public final EditItemsAdapter adapter;
    public final CheckBox checkBox;
    public boolean suppressListener;
    public DiscoverCustomItem currentItem;

    public ItemViewHolder(View itemView, EditItemsAdapter adapter) {
      super(itemView);
      this.adapter = adapter;
      checkBox = itemView.findViewById(R.id.item);
      checkBox.setOnCheckedChangeListener(this);
    }

    public void bind(DiscoverCustomItem item, boolean selected) {
      // setChecked below must not be reported as a user selection
      suppressListener = true;
      currentItem = item;
      checkBox.setText(item.getName());
      checkBox.setChecked(selected);
      suppressListener = false;
    }

    public void setIdleBackground() {
      itemView.setBackgroundResource(R.drawable.dragsort_item_bg);
    }

    public void setDragBackground() {
      itemView.setBackgroundResource(R.drawable.dragsort_item_bg_dragging);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (!suppressListener) {
        adapter.setSelected(currentItem, isChecked);
      }
    }
  }

  public final FanApp app;
  public final List<DiscoverCustomItem> items;
  public final Set<DiscoverCustomItem> selectedItems = new HashSet<>();
  public RecyclerView recyclerView;
  public EditItemsAdapter.ItemsChangeListener listener;

  public EditItemsAdapter(FanApp app) {
    this.app = app;
    this.items = new ArrayList<>();
    // loadItems runs inside this constructor, before a subclass's own fields are initialized, so
    // implementations must not rely on them.
    this.items.addAll(loadItems());
  }

  public abstract List<DiscoverCustomItem> loadItems();

  public List<DiscoverCustomItem> getItems() {
    return items;
  }

  @Override
  public int getItemCount() {
    // Counts items that are neither deleted nor given a negative order; deleteSelected sets both
    // when it removes an item.
    int actualSize = 0;
    for (DiscoverCustomItem item : items) {
      if (!item.isDeleted() && item.getOrder() >= 0) {
        actualSize++;
      }
    }
    return actualSize;
  }

  @Override
  public EditItemsAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(app);
    View v = inflater.inflate(R.layout.discover_edit_custom_item, parent, false);
    return new EditItemsAdapter.ItemViewHolder(v, this);
  }

  @Override
  public void onBindViewHolder(EditItemsAdapter.ItemViewHolder holder, int position) {
    // the position counts only items that are not deleted
    int actualPosition = position;
    DiscoverCustomItem discoverCustomItem = null;
    // For example, with [A, B deleted, C], position 1 skips B and binds C.
    for (DiscoverCustomItem item : items) {
      if (!item.isDeleted()) {
        if(actualPosition == 0) {
          discoverCustomItem = item;
          break;
        }
        actualPosition--;
      }
    }

    holder.bind(discoverCustomItem, selectedItems.contains(discoverCustomItem));
  }

  public void deleteSelected() {
    boolean allDeleted = true;
    // Deleted items stay in items with order -1, so getItemCount leaves them out while the list
    // still holds them.
    for (DiscoverCustomItem item : selectedItems) {
      item.setDeleted(true);
      item.setOrder(-1);
    }
    // An empty list also counts as all deleted, so onAllDeleted is reported before the refresh.
    for (DiscoverCustomItem item : items) {
      if (!item.isDeleted()) {
        allDeleted = false;
        break;
      }
    }
    if (allDeleted) {
      notifyAllDeleted();
    }
    notifyDataSetChanged();
  }

  public void setSelected(DiscoverCustomItem item, boolean selected) {
    if (selected) {
      // selectedItems is a HashSet, so re-adding a selected item leaves the size unchanged. The
      // listener receives the new size after every call.
      selectedItems.add(item);
    } else {
      selectedItems.remove(item);
    }
    notifySelectionChanged();
  }

  public void setListener(EditItemsAdapter.ItemsChangeListener listener) {
    this.listener = listener;
  }

  public void setRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
  }

  /**
   * Maps an adapter position to an index in items by skipping deleted entries. A position past the
   * last visible item returns the last index.
   */
  private int toListIndex(int position) {
    for (int i = 0; i < items.size(); i++) {
      if (!items.get(i).isDeleted() && position-- == 0) {
        return i;
      }
    }
    return items.size() - 1;
  }

  @Override
  public void onItemMove(int startPosition, int endPosition) {
    // The target index is found before the removal, so the item lands at the index the target
    // held. For example, moving 0 to 2 in [A, B, C] gives endIndex 2; removal leaves [B, C], and
    // inserting at 2 yields [B, C, A] with orders 0, 1, 2.
    int endIndex = toListIndex(endPosition);
    DiscoverCustomItem item = items.remove(toListIndex(startPosition));
    items.add(endIndex, item);
    // renumber the visible items in their new order
    int currentOrder = 0;
    for(DiscoverCustomItem item2 : items) {
      if(!item2.isDeleted()) {
        if(item2.getOrder() >= 0) {
          item2.setOrder(currentOrder);
          currentOrder++;
        }
      }
    }

    notifyItemMoved(startPosition, endPosition);
  }

  @Override
  public void onDragStarted(View item) {
    // recyclerView must be set through setRecyclerView before any drag starts.
    EditItemsAdapter.ItemViewHolder holder = (EditItemsAdapter.ItemViewHolder) recyclerView.getChildViewHolder(item);
    holder.setDragBackground();
  }

  @Override
  public void onDragEnded(View item) {
    // Resets every attached child, not only the one that was dragged.
    for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
      View recyclerViewChild = recyclerView.getChildAt(i);
      EditItemsAdapter.ItemViewHolder holder = (EditItemsAdapter.ItemViewHolder) recyclerView.getChildViewHolder(recyclerViewChild);
      holder.setIdleBackground();
    }
  }

  public final void notifyAllDeleted() {
    if (listener != null) {
      listener.onAllDeleted(this);
    }
  }

  public final void notifySelectionChanged() {
    if (listener != null) {
      listener.onSelectionChanged(this, selectedItems.size());
    }
  }

}
