/*
 * Abstract base screen that shows a collection in one of two modes, chosen by
 * shouldShowEmptyState: a single-column empty-state list, or a grid under a collapsible bar of
 * play-all and sort controls. onCreateView builds the grid layout manager, the header and content
 * adapters and the bar, and configureRecycler picks the mode; onResume runs configureRecycler
 * again, so the choice is made afresh on every resume. Subclasses supply the data checks, the
 * empty-state adapter, the bar, and the play, sort and load actions. A listener registered in
 * onResume and removed in onPause switches the bar's scroll-away behaviour off while touch
 * exploration is on.
 */
package app.collection;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.PlayAllSortControls;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import app.ui.BaseScreen;
import app.ui.status.OfflineMessageAdapter;
import app.recycler.NestedScrollTouchListener;

import app.databinding.CollectionFragmentBinding;

import app.connectivity.ConnectivityChecker;
import app.auth.LoginController;
import services.AppServices;
import androidx.core.content.ContextCompat;

public abstract class CollectionFragment extends BaseScreen {
    public CollectionFragmentBinding binding;
    public OfflineMessageAdapter headerAdapter;
    public CollectionAdapter contentAdapter;
    public PlayAllSortControls sortControls;
    public MonkeyGridLayoutManager gridLayoutManager;
    /**
     * Attached only in the empty-state mode. configureRecycler removes it before adding it, so
     * repeated passes never register it twice, and it is removed again when switching to the grid.
     */
    public final NestedScrollTouchListener nestedScrollTouchListener = new NestedScrollTouchListener(1);
    public boolean touchExplorationOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores touch exploration state once, at creation. onCreateView passes this value to CollectionAdapter
        // a single time, so later changes don't reach that adapter.
        touchExplorationOn = ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = CollectionFragmentBinding.inflate(inflater, container, false);
        // Geometry comes from the application context. columnCount (3) feeds the grid layout
        // manager, and columnWidth sizes the content adapter's cells.
        GridMetrics metrics = GridMetrics.fromContext(FanApp.getInstance());
        gridLayoutManager = new MonkeyGridLayoutManager(inflater.getContext(), metrics.columnCount);
        // A header tap only recomputes the header state through the subclass.
        headerAdapter = new OfflineMessageAdapter(inflater.getContext(), this::onHeaderClicked);
        // The play-all and sort callbacks forward the view, with the fragment's current context,
        // to the subclass hooks onPlayAll and onSort.
        contentAdapter = new CollectionAdapter(this::onPlayAllClicked, this::onSortClicked, metrics.columnWidth, touchExplorationOn, true);

        // Runs before createSortControls. During this first pass sortControls is still null for
        // the subclass hooks that configureRecycler calls.
        configureRecycler();

        sortControls = createSortControls();
        // The bar is 64 dp tall, converted to pixels. setAppBarScrollFlags later casts to these
        // AppBarLayout.LayoutParams.
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) AppServices.getViewUtils().dpToPx(64.0F));
        // scroll | exit until collapsed | enter always | snap
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        sortControls.setLayoutParams(params);
        binding.appBar.addView(sortControls);
        // Runs after the bar has been added to the app bar, so the subclass can lay it out.
        setupListLayout();
        // The bar starts fully shown.
        binding.appBar.setExpanded(true);

        return binding.getRoot();
    }

    private void onHeaderClicked(View view) {
        updateHeaderState();
    }

    /**
     * Combined with hasEmptyBlurb and hasSortableItems in shouldShowEmptyState. onStart also uses
     * it to stop a refresh spinner when nothing is loaded.
     */
    abstract boolean hasCollectionItems();

    abstract boolean hasEmptyBlurb();

    public abstract void updateHeaderState();

    private void onPlayAllClicked(View view) {
        onPlayAll(getContext(), view);
    }

    public abstract void onPlayAll(Context context, View view);

    /**
     * Called on every configureRecycler pass that lands in the empty state, so each pass installs
     * a new adapter from the subclass.
     */
    public abstract RecyclerView.Adapter<?> createContentAdapter();

    public abstract PlayAllSortControls createSortControls();

    public abstract void setupListLayout();

    public abstract boolean hasSortableItems();

    private void onSortClicked(View view) {
        onSort(getContext(), view);
    }

    public abstract void onSort(Context context, View view);

    @Override
    public void onPause() {
        super.onPause();
        if (getContext() != null) {
            ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
    }

    public abstract void onContentChanged();

    /**
     * Invoked by pull-to-refresh only when the device is online.
     */
    public abstract void loadContent();

    public void scrollToTopDelayed() {
        // Waits 100 ms before scrolling. scrollToTop skips the scroll if the list has lost its
        // window token by then, for example because the screen was left.
        binding.recyclerView.postDelayed(this::scrollToTop, 100);
    }

    private void scrollToTop() {
        if (binding.recyclerView.getWindowToken() != null) {
            binding.recyclerView.scrollToPosition(0);
        }
    }


    /**
     * Wired as the refresh listener only in grid mode. Offline, it shows a snackbar, clears the
     * spinner and loads nothing. Online, it shows the spinner only while refresh is enabled, then
     * asks the subclass to load.
     */
    private void onRefresh() {
        if (ConnectivityChecker.getInstance().isOnline()) {
            if (binding.swipeRefresh.isEnabled()) {
                binding.swipeRefresh.setRefreshing(true);
            }
            loadContent();
        } else {
            AppServices.getViewUtils().showOfflineSnackbar(getBaseActivity());
            binding.swipeRefresh.setRefreshing(false);
        }
    }

    public final boolean shouldShowEmptyState() {
        // conditions for which we show the empty state
        // 1.  the user is NOT logged in
        // 2.  the user is logged in, has NO sortable items, and has an empty blurb or collection items
        return !LoginController.isLoggedIn() || (!hasSortableItems() && (hasEmptyBlurb() || hasCollectionItems()));
    }

    public void showHeader() {
        binding.header.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getContext() != null) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
            // The listener reports only changes, so if touch exploration is already on at resume,
            // the scroll flags are cleared here directly.
            if (accessibilityManager.isTouchExplorationEnabled()) {
                setAppBarScrollFlags(false);
            }
        }
        // Each resume re-evaluates empty state versus grid.
        configureRecycler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no items loaded, a spinner left running from an earlier refresh is stopped.
        if (!hasCollectionItems() && binding.swipeRefresh.isRefreshing()) {
            binding.swipeRefresh.setRefreshing(false);
        }
    }

    public void showHeaderAdapter() {
        // Compares by identity, so repeated calls don't replace the layout manager or reset the
        // scroll position.
        if (binding.recyclerView.getAdapter() != headerAdapter) {
            binding.recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(binding.recyclerView.getContext(), RecyclerView.VERTICAL, false));
            binding.recyclerView.setAdapter(headerAdapter);
        }
    }

    public void configureRecycler() {
        binding.swipeRefresh.setColorSchemeColors(ContextCompat.getColor(binding.recyclerView.getContext(), R.color.shared_bc_aqua));

        // The empty-state branch runs in full on every call and recreates both the layout manager
        // and the adapter each time.
        if (shouldShowEmptyState()) {
            binding.appBar.setVisibility(View.GONE);
            binding.recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(binding.recyclerView.getContext(), RecyclerView.VERTICAL, false));
            binding.recyclerView.setAdapter(createContentAdapter());
            binding.recyclerView.removeOnItemTouchListener(nestedScrollTouchListener);
            binding.recyclerView.addOnItemTouchListener(nestedScrollTouchListener);
            binding.swipeRefresh.setEnabled(false);
            binding.swipeRefresh.setOnRefreshListener(null);

            // Copies the current layout params and zeroes all four margins.
            final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(binding.recyclerView.getLayoutParams());
            params.setMargins(0, 0, 0, 0);
            binding.recyclerView.setLayoutParams(params);
            // Returning here skips updateHeaderState and onContentChanged in the empty state.
            return;
        } else if (binding.recyclerView.getAdapter() != contentAdapter) {
            binding.appBar.setVisibility(View.VISIBLE);
            binding.recyclerView.setLayoutManager(gridLayoutManager);
            binding.recyclerView.setAdapter(contentAdapter);
            // The empty-state touch listener must not stay on the grid.
            binding.recyclerView.removeOnItemTouchListener(nestedScrollTouchListener);
            binding.swipeRefresh.setEnabled(true);
            binding.swipeRefresh.setOnRefreshListener(this::onRefresh);
        }

        // the grid shows the model's items in the chosen order
        updateHeaderState();
        onContentChanged();
    }

    public final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener = new AccessibilityManager.TouchExplorationStateChangeListener() {
        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            // Inverted: touch exploration turning on disables the scroll flags, and turning off
            // restores them.
            setAppBarScrollFlags(!enabled);
        }
    };

    /**
     * The cast holds because onCreateView installs AppBarLayout.LayoutParams params on sortControls. Calling this
     * before onCreateView fails on a null sortControls.
     */
    public final void setAppBarScrollFlags(boolean enabled) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) sortControls.getLayoutParams();
        if (enabled) {
            // scroll | exit until collapsed | enter always | snap
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        } else {
            // With no flags the bar no longer scrolls away and stays pinned.
            params.setScrollFlags(0);
        }
    }
}
