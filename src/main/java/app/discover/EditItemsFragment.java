/*
 * Provides the shared screen for editing a list of discover items, while subclasses supply the
 * adapter and the result Intent. onCreateView inflates the layout with the app theme and wires one
 * DragSortController into the RecyclerView as decoration, touch listener and scroll listener. It
 * also makes the adapter that controller's listener and callback. Selection changes enable the
 * delete button, the button deletes the selected items, and deleting every item reports onFinished
 * to the registered OnFinishListener.
 */
package app.discover;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dragsort.DragSortController;
import app.ui.BaseScreen;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;

public abstract class EditItemsFragment extends BaseScreen {

  public interface OnFinishListener {
    void onFinished(EditItemsFragment fragment);
  }

  public FanApp app;
  public RecyclerView recyclerView;
  public Button deleteButton;
  public EditItemsAdapter adapter;
  public DragSortController dragSortController;
  public OnFinishListener finishListener;
  public View rootView;

  public abstract EditItemsAdapter createAdapter();

  public abstract Intent buildResultIntent();

  public void setOnFinishListener(OnFinishListener listener) {
    finishListener = listener;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    app = (FanApp) getActivity().getApplicationContext();

    // The fragment instance survives configuration changes, so subclasses that cache their adapter
    // hand the same one, with its edits, back from createAdapter.
    setRetainInstance(true);

    LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
    rootView = themedInflater.inflate(R.layout.discover_edit_items_fragment, container, false);
    recyclerView = rootView.findViewById(R.id.items);
    deleteButton = rootView.findViewById(R.id.delete_items);
    adapter = createAdapter();

    dragSortController = new DragSortController();
    dragSortController.setDragHandleId(R.id.drag_handle);
    dragSortController.setFloatingAlpha(1f);
    // The adapter receives both the drag events and the move callbacks, so onItemMove and the
    // background changes run on it.
    dragSortController.setListener(adapter);
    dragSortController.setCallback(adapter);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setItemAnimator(null);
    recyclerView.addItemDecoration(dragSortController);
    recyclerView.addOnItemTouchListener(dragSortController);
    recyclerView.addOnScrollListener(dragSortController.getScrollListener());
    recyclerView.setAdapter(adapter);
    // This must happen before any drag, because the adapter looks up view holders through this
    // RecyclerView.
    adapter.setRecyclerView(recyclerView);
    adapter.setListener(new EditItemsAdapter.ItemsChangeListener() {
      @Override
      public void onSelectionChanged(EditItemsAdapter adapter, int selectionSize) {
        deleteButton.setEnabled(selectionSize > 0);
      }

      @Override
      public void onAllDeleted(EditItemsAdapter adapter) {
        notifyFinished();
      }
    });

    // The button starts disabled because nothing is selected until a check box reports a change.
    deleteButton.setEnabled(false);
    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adapter.deleteSelected();
      }
    });

    return rootView;
  }

  public FanApp getApp() {
    return app;
  }

  public final void notifyFinished() {
    if (finishListener != null) {
      finishListener.onFinished(this);
    }
  }

}
