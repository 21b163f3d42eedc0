/*
 * Screen that lists downloaded collection items in a three-column grid under an app bar of
 * shuffle, search and sort controls. When nothing is downloaded, it shows a single-row downloads
 * empty state instead. refreshContent reads the sorted IDs from ModelController, using the current
 * downloads sort, and switches between the two layouts. It runs from onCreateView, on each
 * onResume and, through the dispatcher, on every sort, playlist or audio-cache event observed
 * between onStart and onStop. A tap opens an item and a long press hands it to the add-to-playlist
 * action. Touch-exploration tracking between onResume and onPause turns the bar's scroll-away
 * flags off while exploration is on.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.collection.view.SortOptionsSheet;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import app.databinding.DownloadsFragmentBinding;

import app.navigation.AppGlobals;
import app.stats.StatsController;
import app.talrevia.TalreviaActions;
import app.dialog.TalreviaAlerts;
import app.ui.BaseScreen;
import app.player.queue.SourceTrackQueue;

import com.mivevex.fanapp.player.cache.CacheEntryEvents;

import services.AppServices;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DownloadsFragment extends BaseScreen implements Observer {
    public CollectionAdapter gridAdapter;
    public MonkeyGridLayoutManager _layoutManager;
    public DownloadsFragmentBinding _binding;

    /**
     * Inverted: touch exploration being on means the scroll flags are turned off.
     */
    public final AccessibilityManager.TouchExplorationStateChangeListener _touchExplorationListener = enabled -> onTouchExplorationChanged(!enabled);

    public DownloadsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _binding = DownloadsFragmentBinding.inflate(inflater, container, false);

        _binding.recyclerView.setAdapter(gridAdapter);
        // Shuffle asks for confirmation first, search opens the collection search filtered to
        // downloads, and sort opens the sort sheet.
        _binding.controls.setOnClickListeners(this::onShuffleClicked, DownloadsFragment::onDownloadsSearchClicked, this::onSortClicked);

        // GridMetrics always yields 3 columns; the adapter sizes its items to the column width.
        GridMetrics metrics = GridMetrics.fromContext(FanApp.getInstance());
        _layoutManager = new MonkeyGridLayoutManager(inflater.getContext(), metrics.columnCount);
        // A tap opens the item and a long click adds it to a playlist. Both read the item from the
        // view's tags.
        gridAdapter = new CollectionAdapter(DownloadsFragment::openItem, this::onDownloadLongClick, metrics.columnWidth, false, false);
        _binding.recyclerView.setAdapter(gridAdapter);

        // Chooses the adapter for the current downloads before the view is returned.
        refreshContent();
        showListLayout();

        _binding.appBar.setExpanded(true);

        return _binding.getRoot();
    }

    /**
     * Observers added here are removed by unregisterObservers; onStart and onStop call the two as a pair,
     * so any new source must go in both.
     */
    public void registerObservers() {
        ModelController.getInstance().getDownloadsSortChanged().addObserver(this);
        ModelController.getInstance().getPlaylistsChanged().addObserver(this);
        AudioCache.getInstance().getNotifier().addObserver(this);
    }

    private void onTouchExplorationChanged(boolean enabled) {
        setScrollFlags(enabled);
    }

    /**
     * Relies on the controls' layout params being AppBarLayout.LayoutParams and on _binding being set, so
     * it may only run after onCreateView.
     */
    public final void setScrollFlags(boolean enabled) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) _binding.controls.getLayoutParams();
        if (enabled) {
            // scroll | exit until collapsed | enter always | snap
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            params.setScrollFlags(0);
        }
    }

    public final void hideListLayout() {
        _binding.appBar.setVisibility(View.GONE);
        ((CoordinatorLayout.LayoutParams) _binding.content.getLayoutParams()).setBehavior(null);
    }

    public void unregisterObservers() {
        ModelController.getInstance().getDownloadsSortChanged().deleteObserver(this);
        ModelController.getInstance().getPlaylistsChanged().deleteObserver(this);
        AudioCache.getInstance().getNotifier().deleteObserver(this);
    }

    /**
     * Removal is guarded on getContext() the same way as the add in onResume, so the two stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getContext() != null) {
            ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).removeTouchExplorationStateChangeListener(_touchExplorationListener);
        }
    }

    private void shuffleDownloads(boolean confirmed) {
        // Nothing happens when the dialog is declined. Confirming queues the shuffled downloads,
        // shows the queued snackbar and records a stats event.
        if (confirmed) {
            PlayerController.getInstance().shuffleCollection(SourceTrackQueue.QueueSource.DOWNLOADS);
            AppServices.getViewUtils().showQueuedSnackbar(getContext(), SourceTrackQueue.QueueSource.DOWNLOADS);
            StatsController.getInstance().recordEvent("downloads_shuffle_all_tapped");
        }
    }

    private void onShuffleClicked(View view) {
        // The dialog reports the user's choice to shuffleDownloads as a boolean.
        TalreviaAlerts.confirmClearCollectionQueue(getContext(), this::shuffleDownloads);
    }

    public static void onDownloadsSearchClicked(View view) {
        FanApp.getInstance().openCollectionSearchResults(SearchFilter.DOWNLOAD, null);
    }

    private void onSortClicked(View view) {
        new SortOptionsSheet(SortOptionsSheet.CollectionSection.DOWNLOADS).show(getChildFragmentManager(), "sort");
    }

    /**
     * A tap opens the downloaded item from the tags on its view; a view without tags is ignored.
     */
    public static void openItem(View view) {
        ViewUtils.ItemTags tags = AppServices.getViewUtils().readItemTags(view);
        if (tags != null) {
            // Opens the item by its type and id, starting at its featured track.
            FanApp.getInstance().newTalreviaBuilder(tags.type, tags.id).setInitialTrackId(tags.featuredTrackId).launch();
        }
    }

    private boolean onDownloadLongClick(View view) {
        playAll(view);

        // Returning true consumes the long click, so it doesn't also count as a tap.
        return true;
    }

    public final void showListLayout() {
        _binding.appBar.setVisibility(View.VISIBLE);
        ((CoordinatorLayout.LayoutParams) _binding.content.getLayoutParams()).setBehavior(new AppBarLayout.ScrollingViewBehavior());
    }

    public void refreshContent() {
        ModelController controller = ModelController.getInstance();
        final List items = controller.getSortedDownloadedCollectionIDs(controller.getDownloadsSort());

        // An empty list shows the downloads panel, because type 2 falls through to the default
        // case of EmptyStateAdapter.
        if (items.isEmpty()) {
            hideListLayout();

            _binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            _binding.recyclerView.setAdapter(new EmptyStateAdapter(2));

            // Copies the current params as FrameLayout params with zero margins.
            final ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(_binding.recyclerView.getLayoutParams());
            params.setMargins(0, 0, 0, 0);
            _binding.recyclerView.setLayoutParams(params);
        } else {
            try {
                // The grid swap runs on the UI thread. requireActivity throws when the fragment is
                // detached, and the catch then logs instead of crashing.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showListLayout();
                        _binding.recyclerView.setLayoutManager(_layoutManager);
                        _binding.recyclerView.setAdapter(gridAdapter);
                        // The adapter receives the IDs already in the chosen sort order.
                        gridAdapter.updateItems(items);
                    }
                });
            } catch (Exception e) {
                AppGlobals.LOG.error("Downloads Fragment - could not update adapter:", e.getMessage(), e);
            }
        }
    }

    @Override
    public void update(final Observable observable, final Object o) {
        // Events of any other type are ignored.
        if (o instanceof ModelController.DownloadsSortChangedEvent
                || o instanceof ModelController.PlaylistsUpdatedEvent
                || o instanceof CacheEntryEvents) {
            // The refresh is posted rather than run inside the notifying call.
            Platform.getDispatcher().post(this::refreshContent);
        }
    }

    public void playAll(View view) {
        ViewUtils.ItemTags tags = AppServices.getViewUtils().readItemTags(view);
        // A view without item tags is ignored.
        if (tags == null) {
            return;
        }
        // Marks the playlist action as coming from the downloads screen, with no further context.
        TalreviaActions.ActionContext context = new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.DOWNLOADS, null);
        TalreviaActions.addCollectionItemToPlaylist(getBaseActivity(), getBaseActivity().getSupportFragmentManager(), tags.getKey(), context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addTouchExplorationStateChangeListener(_touchExplorationListener);
            if (accessibilityManager.isTouchExplorationEnabled()) {
                // The listener reports only changes, so an exploration state that is already on is
                // applied here.
                setScrollFlags(false);
            }
        }

        // Every resume rebuilds the list from the model's current downloads.
        refreshContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerObservers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterObservers();
    }
}
