/*
 * Shows the player's track queue in a RecyclerView and lets the user reorder tracks by dragging,
 * jump to or open a track, clear the queue, or add owned tracks to a playlist. onActivityCreated
 * builds the list, wires dragCallback and adapterListener into the adapter, and loads the queue.
 * Between onResume and onPause the fragment observes player events and queueObservable. Track and
 * queue change events are posted to the main thread, where they rebuild the adapter from
 * PlayerController's queue, and only track changes scroll to the current track. isDragging is
 * shared state: onMove sets it, clearView clears it, and while it is set refreshes and scrolls are
 * skipped.
 */
package com.mivevex.androix.nowplaying;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.AppGlobals;
import app.ui.BaseActivity;
import app.player.queue.TrackQueue;
import services.AppServices;
import app.stats.StatsController;
import app.talrevia.TalreviaActions;
import app.ui.BaseScreen;


import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.view.ScrollControlLinearLayoutManager;
import com.mivevex.androix.view.SwipeToRevealView;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.util.NamedObservable;

import java.util.Observable;
import java.util.Observer;

public class QueueFragment extends BaseScreen implements Observer {
  public RecyclerView recyclerView;
  public QueueAdapter adapter;
  public Context context;
  /**
   * True from the first onMove of a drag until clearView; while set, update() ignores queue events
   * and scrollToTrack returns early, so a rebuild cannot reset rows under the user's finger.
   */
  public boolean isDragging;
  public final NamedObservable queueObservable = new NamedObservable("queue-fragment");

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    return layoutInflater.inflate(R.layout.queue_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    recyclerView = (RecyclerView) getView().findViewById(R.id.queue_recycler_view);
    ScrollControlLinearLayoutManager scrollControlLayoutManager = new ScrollControlLinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(scrollControlLayoutManager);
    // Long-press dragging is turned off in dragCallback, so a drag can only begin through calls
    // made with the helper handed to the adapter.
    ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(dragCallback);
    mItemTouchHelper.attachToRecyclerView(recyclerView);
    adapter = new QueueAdapter(adapterListener, mItemTouchHelper);
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        SwipeToRevealView.closeRevealed(QueueFragment.this.getContext(), "queue");
        super.onScrollStateChanged(recyclerView, newState);
        // list settles at the top of the queue: update the now playing view
        if (newState == RecyclerView.SCROLL_STATE_IDLE &&
            !recyclerView.canScrollVertically(-1)) {
          NowPlayingView nowPlayingView = AppServices.getInstance().getNowPlayingView();
          if (nowPlayingView != null) {
            nowPlayingView.setExpanded(false);
          }
        }
      }
    });

    // First load scrolls to the current track, like onResume does.
    refreshQueue(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  private void scrollToCurrentTrack() {
    TrackQueue trackQueue = PlayerController.getInstance().getQueue();

    // A current or start index of 0 is already at the top of the list, so no scroll is needed
    // then.
    if (trackQueue != null && trackQueue.getCurrentOrStartIndex() > 0) {
      if (trackQueue.getCurrentIndex() != null || trackQueue.isResetPending()) {
        scrollToTrack(trackQueue);
      }
    }
  }

  private void scrollToTrack(TrackQueue queue) {
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    if (layoutManager == null || isDragging) {
      return;
    }
    // With a reset pending the list lands one row past the current index, e.g. index 4 scrolls to
    // position 5, and the last row is rebound first.
    if (queue.isResetPending()) {
      AppGlobals.LOG.debug("(ended) scroll to ", queue.getCurrentIndex() + 1, "of", adapter.getItemCount());
      adapter.notifyItemChanged(adapter.getItemCount() - 1);
      layoutManager.scrollToPositionWithOffset(queue.getCurrentIndex() + 1, 0);
    }
    else  {
      if (queue.getCurrentIndex() != null) {
        AppGlobals.LOG.debug("(updated) scroll to ", queue.getCurrentIndex() + 1, "of", adapter.getItemCount());
        layoutManager.scrollToPositionWithOffset(queue.getCurrentIndex(), 0);
      }
    }
  }

  /**
   * Rows may only be dragged up or down; the swipe direction mask is 0, so the helper never swipes
   * rows.
   */
  public final ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
    @Override
    public boolean isLongPressDragEnabled() {
      // closes revealed queue rows, always false
      SwipeToRevealView.closeRevealed(QueueFragment.this.getContext(), "queue");
      return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // only track rows can be moved
      if (!(viewHolder instanceof QueueAdapter.SwipeableTrackViewHolder)) {
        // Returning 0 means rows that are not tracks, such as other row kinds in the adapter, can
        // never be picked up.
        return 0;
      }
      return super.getMovementFlags(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
      super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

      if (isCurrentlyActive && viewHolder instanceof QueueAdapter.SwipeableTrackViewHolder) {
        ((QueueAdapter.SwipeableTrackViewHolder) viewHolder).applyDragAppearance();
      }
      if (!isCurrentlyActive && viewHolder instanceof QueueAdapter.SwipeableTrackViewHolder) {
        ((QueueAdapter.SwipeableTrackViewHolder) viewHolder).resetAppearance();
      }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
      // isDragging stays true until clearView, so the stats event is recorded once per drag, not
      // once per row passed.
      if (!isDragging) {
        StatsController.getInstance().recordEvent("queue_view_move_track");
      }
      isDragging = true;
      TrackQueue queue = PlayerController.getInstance().getQueue();
      if (queue == null) {
        return false;
      }
      if (viewHolder instanceof QueueAdapter.SwipeableTrackViewHolder &&
          target instanceof QueueAdapter.SwipeableTrackViewHolder) {
        Integer fromQueueIndex = ((QueueAdapter.SwipeableTrackViewHolder) viewHolder).getQueuePosition();
        Integer toQueueIndex = ((QueueAdapter.SwipeableTrackViewHolder) target).getQueuePosition();

        // The player queue is moved by the queue positions stored in the holders, not by adapter
        // positions, since the list can hold rows that are not tracks.
        PlayerController.getInstance().moveTrack(fromQueueIndex, toQueueIndex);

        // Move list items adapter
        QueueAdapter.QueueItem queueItem = adapter.getItems().get(viewHolder.getAbsoluteAdapterPosition());
        // The holder still reports its old adapter position until notifyItemMoved, so the remove,
        // add and notify calls all read the same from and to values. Moving from 3 to 5: removing
        // 3 shifts the later rows up, and inserting at 5 puts the item after the row that was at
        // 5.
        adapter.getItems().remove(viewHolder.getAbsoluteAdapterPosition());
        adapter.getItems().add(target.getAbsoluteAdapterPosition(), queueItem);
        adapter.notifyItemMoved(viewHolder.getAbsoluteAdapterPosition(), target.getAbsoluteAdapterPosition());

        // Track ViewHolder should update with correct queue index
        ((QueueAdapter.SwipeableTrackViewHolder) viewHolder).setQueuePosition(toQueueIndex);

        // Target ViewHolder takes the index next to the moved one
        if (fromQueueIndex > toQueueIndex) {
          ((QueueAdapter.SwipeableTrackViewHolder) target).setQueuePosition(toQueueIndex + 1);
        }
        else {
          ((QueueAdapter.SwipeableTrackViewHolder) target).setQueuePosition(toQueueIndex - 1);
        }

        return true;
      }

      // Pairs of holders that are not both track rows are refused, so neither queue nor list
      // changes.
      return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
      return super.isItemViewSwipeEnabled();
    }

    // drop only onto holders of the same kind
    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
      return viewHolder.getItemViewType() == target.getItemViewType();
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // Clearing the flag re-enables refreshes. Queue events that arrived during the drag were
      // dropped by update, so the list keeps the order built up by onMove.
      isDragging = false;
      super.clearView(recyclerView, viewHolder);
    }
  };

  /**
   * Both navigation callbacks collapse the now playing view before leaving the queue screen.
   */
  public final QueueAdapter.QueueListener adapterListener = new QueueAdapter.QueueListener() {
    @Override
    public void onTrackClicked(TrackInfo track, boolean fromAlbum) {
      NowPlayingView nowPlayingView = AppServices.getInstance().getNowPlayingView();
      if (nowPlayingView != null) {
        nowPlayingView.setExpanded(false);
      }
      FanApp.getInstance().navigateForTrack(track, fromAlbum);
    }

    @Override
    public void onTrackSelected(long queueItemId) {
      // The player jumps by queue item id rather than by list position.
      PlayerController.getInstance().skipToQueueItem(queueItemId);
    }

    @Override
    public void onAddFromCollectionClicked() {
      NowPlayingView nowPlayingView = AppServices.getInstance().getNowPlayingView();
      if (nowPlayingView != null) {
        nowPlayingView.setExpanded(false);
      }
      FanApp.getInstance().openCollection();
    }

    @Override
    public void onMoreClicked() {
      final BaseActivity activity = getBaseActivity();
      TrackQueue queue = PlayerController.getInstance().getQueue();
      if (queue == null) {
        return;
      }

      // Clear is always offered, while the owned-tracks entry gets a listener only when at least
      // one owned track is queued.
      int ownedTracksInQueueCount = queue.countOwnedTracks();
      QueueMoreMenuFragment fragment = new QueueMoreMenuFragment(queue.hasQueuedTracks(), ownedTracksInQueueCount);

      fragment.setOnClearClickListener(view -> showClearDialog(view));

      if (ownedTracksInQueueCount > 0) {
        fragment.setOnOwnedTracksClickListener(view -> showTrackMenu(activity, queue, view));
      }

      fragment.show(activity.getSupportFragmentManager(), null);
    }
  };

  /**
   * Kept as the single entry used by onResume and update; it just forwards to refreshQueue.
   */
  private void updateQueueView(boolean scrollToCurrent) {
    refreshQueue(scrollToCurrent);
  }

  private void refreshQueue(boolean scrollToCurrent) {
    TrackQueue queue = PlayerController.getInstance().getQueue();

    // Open swipe reveals are closed before the rows are rebuilt.
    SwipeToRevealView.closeRevealed(getContext(), "queue");
    // The list's current height goes to the adapter along with the queue; when called from
    // onActivityCreated, layout has not yet run, so the height may still be 0.
    adapter.setQueue(queue, recyclerView.getHeight());

    if (scrollToCurrent) {
      // The scroll is posted so that it runs after the current message, once the rows set by
      // setQueue are in place.
      new Handler(Looper.getMainLooper()).post(() -> {
        scrollToCurrentTrack();
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Observers added here are removed again in onPause, so keep the two in step.
    queueObservable.addObserver(this);
    PlayerEvents.getInstance().getObservable().addObserver(this);
    // scrollToTrack casts the layout manager to LinearLayoutManager, so the refresh runs only when
    // a queue exists and that cast holds.
    if (PlayerController.getInstance().getQueue() != null) {
      if (recyclerView.getLayoutManager() != null &&
        recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
        updateQueueView(true);
      }
    }
  }

  @Override
  public void onPause() {
    // Both observers are removed before super.onPause, matching the two registrations in onResume.
    queueObservable.deleteObserver(this);
    PlayerEvents.getInstance().getObservable().deleteObserver(this);
    super.onPause();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Any other argument type and any other notification type are ignored.
    if (arg instanceof PlayerEvents.NotificationType) {
      PlayerEvents.NotificationType notificationType = (PlayerEvents.NotificationType) arg;
      if ((notificationType == PlayerEvents.NotificationType.TRACK_CHANGED || notificationType == PlayerEvents.NotificationType.QUEUE_CHANGED) && !isDragging) {
        boolean scrollToCurrent = notificationType == PlayerEvents.NotificationType.TRACK_CHANGED;
        // java.util.Observable calls observers on the notifying thread, so the view work is posted
        // to the main looper. TRACK_CHANGED refreshes and scrolls; QUEUE_CHANGED refreshes only.
        new Handler(Looper.getMainLooper()).post(() -> updateQueueView(scrollToCurrent));
      }
    }
  }

  public static void showTrackMenu(BaseActivity activity, TrackQueue queue, View v) {
    // Adds the whole queue to a playlist through TalreviaActions, using the activity's fragment
    // manager.
    TalreviaActions.addQueueToPlaylist(activity, queue, activity.getSupportFragmentManager());
  }

  private void showClearDialog(View v) {
    new AlertDialog.Builder(getActivity(), R.style.DialogTheme).setMessage(clearAlertMessage())
            .setNegativeButton(R.string.dialog_string_cancel, (dialog, which) -> dialog.dismiss())
            .setPositiveButton(R.string.dialog_string_ok, (dialog, which) -> {
              // Confirming resets the player and records the stats event; cancel only dismisses.
              PlayerController.getInstance().reset();
              StatsController.getInstance().recordEvent("queue_view_clear");
              dialog.dismiss();
            }).show();
  }

  /**
   * Picks the dialog text: no queue or nothing queued gives the now playing alert; playing with no
   * reset pending gives the queue alert; otherwise the stopped queue alert.
   */
  private int clearAlertMessage() {
    PlayerController controller = PlayerController.getInstance();
    TrackQueue queue = controller.getQueue();
    if ((queue == null) || !queue.hasQueuedTracks()) {
      return R.string.queue_clear_now_playing_alert;
    }
    return (controller.isPlaying() && !queue.isResetPending()) ? R.string.queue_clear_queue_alert : R.string.queue_clear_stopped_queue_alert;
  }
}
