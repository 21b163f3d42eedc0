/*
 * Collection-items page of the pager: it overrides CollectionFragment hooks to supply shuffle,
 * search and sort header controls, an empty-state adapter, and the checks for sortable items,
 * synced state and non-empty content. loadContent starts a BandCache sync with this fragment as
 * listener. onComplete ends the pull-to-refresh spinner and shows an offline snackbar when the
 * sync error wraps an IOException. Between onStart and onStop it observes the model's sort and
 * collection observables: a sort change rebuilds the list and scrolls to the top, while an item
 * update rebuilds it in place.
 */
package app.collection;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.collection.view.PlayAllSortControls;
import com.mivevex.androix.collection.view.SortOptionsSheet;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.exception.CollectionSyncError;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.api.collection.BandCache;
import app.auth.LoginController;
import app.dialog.TalreviaAlerts;
import app.player.queue.SourceTrackQueue;
import app.stats.StatsController;
import app.talrevia.TalreviaActions;
import app.talrevia.TalreviaMoreMenu;
import services.AppServices;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
* Fragment that lists the collection items, with shuffle, search and sort controls
* in the header.
* */
public class CollectionItemsFragment extends CollectionFragment implements
        Observer, BandCache.SyncCompletionListener {

  /**
   * Shuffling happens only after the user confirms clearing the current queue; the answer arrives
   * in shuffleAll.
   */
  private void onShuffleClicked(View v) {
    TalreviaAlerts.confirmClearCollectionQueue(getContext(), this::shuffleAll);
  }

  /**
   * A declined confirmation leaves the queue untouched and records no stats event.
   */
  private void shuffleAll(boolean shouldShuffle) {
    if (!shouldShuffle) {
      return;
    }
    PlayerController playerController = PlayerController.getInstance();
    playerController.shuffleCollection(SourceTrackQueue.QueueSource.COLLECTION);
    AppServices.viewUtils().showQueuedSnackbar(getContext(), SourceTrackQueue.QueueSource.COLLECTION);

    StatsController.getInstance().recordEvent("collection_shuffle_all_tapped");
  }

  /**
   * Static, so it can be passed as a method reference without an instance.
   */
  public static void onSecondaryClicked(View view) {
    FanApp.getInstance().openCollectionSearch();
  }

  private void onSortOptionsClicked(View v) {
    // open sort bottom sheet
    SortOptionsSheet sheet = new SortOptionsSheet(SortOptionsSheet.CollectionSection.COLLECTION);
    sheet.show(getChildFragmentManager(), "sort");
  }

  /**
   * The list scrolls to the top after a rebuild, because a new sort order moves every item.
   */
  private void reloadItems() {
    configureRecycler();
    scrollToTopDelayed();
  }

  /**
   * A logged-out user can never sort; when logged in, sorting needs at least one collection entry.
   */
  @Override
  public boolean hasSortableItems() {
    boolean canSort = false;
    if (LoginController.isLoggedIn()) {
      canSort = !ModelController.getInstance().getCollectionEntries().isEmpty();
    }
    return canSort;
  }

  @Override
  public void setupListLayout() {
    // set header sort controls and listeners
    sortControls.setOnClickListeners(this::onShuffleClicked, CollectionItemsFragment::onSecondaryClicked,
                                     this::onSortOptionsClicked);
  }


  /**
   * The empty blurb depends only on whether BandCache has finished a sync, not on the entry count.
   */
  @Override public boolean hasEmptyBlurb() {
    BCLog.rootLog.debug("Collection hasSynced:", BandCache.getInstance().hasSynced());
    return BandCache.getInstance().hasSynced();
  }

  @Override public boolean hasCollectionItems() {
    BCLog.rootLog.debug("Collection Syncing:", BandCache.getInstance().isSyncing());
    return !ModelController.getInstance().getCollectionEntries().isEmpty();
  }

  @Override public RecyclerView.Adapter<?> createContentAdapter() {
    return new EmptyStateAdapter(0);
  }

  /**
   * No view tags means nothing to open; otherwise the player opens the tagged item at its featured
   * track.
   */
  @Override public void onPlayAll(Context context, View view) {
    ViewUtils.ItemTags tags = AppServices.viewUtils().readItemTags(view);
    if (tags != null) {
      FanApp.getInstance().newTalreviaBuilder(tags.type, tags.id).setInitialTrackId(tags.featuredTrackId).launch();
    }
  }

  @Override public PlayAllSortControls createSortControls() {

    Context context = getContext();
    // Returns null once detached from a context.
    if (context == null) { return null; }

    PlayAllSortControls sortControls = new PlayAllSortControls(context);
    sortControls.setSortType(getContext(), SortOptionsSheet.CollectionSection.COLLECTION);

    return sortControls;
  }

  /**
   * Opens the item's more-menu, looked up by the key read from the tapped view's tags.
   */
  @Override public void onSort(Context context, View view) {
    ViewUtils.ItemTags tags = AppServices.viewUtils().readItemTags(view);
    if (tags != null) {
      CollectionItem collectionItem =
          ModelController.getInstance().getCollectionItem(tags.getKey());
      TalreviaActions.ActionContext actionContext =
          new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.COLLECTION, null);
      TalreviaMoreMenu menu = new TalreviaMoreMenu(collectionItem, actionContext);
      menu.show(getBaseActivity().getSupportFragmentManager(), null);
    }
  }

  @Override public void onContentChanged() {
    // no-op
  }

  @Override
  public void loadContent() {
    // This fragment is passed as the listener, so the result arrives in onComplete.
    BandCache.getInstance().sync(this);
  }

  /**
   * java.util.Observable notifies on the caller's thread, so both branches post their work through
   * the platform dispatcher.
   */
  @Override public void update(Observable observable, Object arg) {
    if (arg instanceof ModelController.CollectionSortChangedEvent) {
      Platform.getDispatcher().post(() -> reloadItems());
    } else if (arg instanceof ModelController.CollectionItemsUpdatedEvent) {
      // keep the scroll position: refresh without scrolling to top
      scheduleRefresh();
    }
  }

  @Override public void onStart() {
    super.onStart();
    // Paired with unregisterObservers in onStop, so every registration has a matching removal.
    registerObservers();
  }

  @Override public void onStop() {
    super.onStop();
    // Mirrors onStart, so observers exist only while the fragment is started.
    unregisterObservers();
  }

  /**
   * Observable.addObserver ignores an observer that is already registered, so a repeated
   * registration does not cause double updates.
   */
  public void registerObservers() {
    ModelController.getInstance().getCollectionSortChanged().addObserver(this);
    ModelController.getInstance().getCollectionChanged().addObserver(this);
  }

  public void unregisterObservers() {
    ModelController.getInstance().getCollectionSortChanged().deleteObserver(this);
    ModelController.getInstance().getCollectionChanged().deleteObserver(this);
  }

  @Override public void updateHeaderState() {
    // Keys come pre-sorted by the model's current sort; the adapter diffs them against the keys it
    // already shows.
    List<String> ids = ModelController.getInstance().getSortedCollectionIDs(
            ModelController.getInstance().getCollectionSort());
    contentAdapter.updateItems(ids);

    // use collection entries, not wishlist entries
    contentAdapter.setUseAlternateSource(false);
  }

  public void scheduleRefresh() {
    // Posted rather than called directly, so the rebuild runs on the dispatcher instead of inside
    // the observer callback.
    Platform.getDispatcher().post(CollectionItemsFragment.this::configureRecycler);
  }

  @Override public void onComplete(Throwable error) {

    // Sync results that arrive while no pull-to-refresh is showing are ignored entirely, with no
    // snackbar and no spinner change.
    if (!binding.swipeRefresh.isRefreshing()) { return; }

    if (error instanceof CollectionSyncError) {
      Throwable cause = error.getCause();
      if (cause instanceof IOException) {
        // A NullPointerException while showing the snackbar is swallowed, so the spinner is still
        // cleared below.
        try {
          AppServices.viewUtils().showOfflineSnackbar(getBaseActivity());
        } catch (NullPointerException ex) {
          // best effort; a failure here is ignored
        }
      }
    }

    // Refreshing is stopped only while the swipe control is enabled.
    if (binding.swipeRefresh.isEnabled()) {
      binding.swipeRefresh.setRefreshing(false);
    }
  }
}
