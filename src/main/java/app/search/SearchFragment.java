/*
 * Drives a search screen. Text typed into the SearchView, a voice result or a query passed in
 * arguments goes through search(), which sets query and any genre hint, asks SearchManager2 for
 * results with the current filter and shows a delayed spinner. Replies come back through
 * onSearchResults, which fills the shared SearchResultsAdapter and switches between the results,
 * empty and offline views. The filter tabs feed setFilter, which re-runs the current query. query
 * and filter are the shared state: onCreate reads them from arguments, onCreateView restores them
 * from the saved bundle, and onSaveInstanceState stores them again.
 */
package app.search;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.androix.widget.RoundedCornerImageView;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import app.search2.SearchResultsAdapter.Listener;
import app.startup.TextCallback;
import app.stats.StatText;
import app.stats.StatsController;
import util.StringUtils;
import app.talrevia.TalreviaActions;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import app.ui3.HomeMenuItem;
import services.AppServices;
import app.session.UserSession;
import app.util.Debouncer;
import search.SearchCallback;
import search.SearchManager2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Search screen with a query field and filter tabs for albums, tracks,
 * playlists, downloads and wishlist items.
 */
public class SearchFragment extends BaseScreen implements TextCallback, SearchCallback {
    private static final BCLog LOG = BCLog.searchLog;
    private LinearLayout filterContainer;
    private SearchResultsAdapter adapter;
    private ProgressBar progressBar;
    private TabLayout filterTabs;
    private SearchView searchView;
    private RecyclerView resultsView;
    /**
     * Set only while applyInitialQuery calls search(), so a query set by code does not reset the
     * debouncer.
     */
    private boolean updatingQuery = false;
    /**
     * Current non-empty query, or null once the field is cleared; onSearchResults drops replies
     * while it is empty.
     */
    private String query;
    /**
     * Value of the selected SearchFilter, or null for the All tab; sent with every request and
     * saved with the query.
     */
    private String filter;
    /**
     * Genre matched by the last query, used for the genre name in the result-view stat, which is
     * an empty string when this is null.
     */
    private Genre genre;
    /**
     * True from showLoadingDelayed until hideLoading; the delayed spinner runnable checks it, so a
     * fast reply never shows the bar.
     */
    private boolean loading = false;
    /**
     * Guards the one-time event recorded by SearchTrackRunnable.
     */
    private boolean bandcampSearchSent = false;
    /**
     * When false, applyInitialQuery shows the keyboard once and sets it; when true,
     * applyInitialQuery clears focus instead.
     */
    private boolean focusRequested = false;
    /**
     * Keeps onStart from replaying the argument query more than once for each fragment instance.
     */
    private boolean restored = false;
    private Toolbar toolbar;
    private View emptyView;
    private View offlineView;
    private Toast toast;

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String search) {
            // Submitting adds nothing, because onQueryTextChange has already searched on every
            // edit.
            return true; // no-op
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every edit runs a new search, including setQuery from onResult; an empty string
            // clears the results.
            search(newText);
            return true;
        }
    };

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The All tab has no tag, so it maps to a null filter.
            setFilter(tab.getTag() == null ? null : ((SearchFilter)tab.getTag()).getValue());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // no-op
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // no-op
        }
    };

    private final View.OnClickListener offlineReloadListener = view -> {
        searchView.clearFocus();
        // Re-runs the last query, if there is one, before the offline dialog is shown.
        if (!StringUtils.isEmpty(query)) {
            search(query);
        }
        OfflineMessageView.showOfflineDialog();
    };

    private final SearchView.OnCloseListener closeListener = () -> {
        AppServices.getUiHelper().hideKeyboard(getActivity());
        clearGenreHint();
        // Returning true when the field is already empty overrides SearchView's default close
        // handling; when text is present the default runs and clears it.
        return searchView.getQuery().length() == 0;
    };

    private final View.OnScrollChangeListener scrollListener = (view, i, oldScrollY, i2, newScrollY) -> {
        // Any change in vertical scroll position takes focus away from the search field.
        if (Math.abs(oldScrollY - newScrollY) > 0) {
            searchView.clearFocus();
        }
    };

    private final Listener resultListener = new Listener() {
        @Override
        public void onQuerySelected(String search, int resultsCount) {
            searchView.clearFocus();
            StatsController.getInstance().recordEvent("discover_search_tap");
            // The chosen query is logged at position 0 with the count from the adapter, and then
            // the full results screen opens.
            StatsController.getInstance().recordSearchResultClick(search, 0, resultsCount, query);
            FanApp.getInstance().openSearchResults(null, search);
        }

        @Override
        public void onResultSelected(SearchResult result) {
        }

        @Override
        public void onResultPlay(SearchResult result, boolean isSuggestion, int index, int totalFound) {
            // Stats are recorded before navigation, using the query current at tap time.
            recordResultTap(result, index, totalFound, query);
            searchView.clearFocus();
            String type = result.getType();
            switch (type) {
                case "t":
                case "a":
                    // A track that has an album ID opens as its album: a track with album ID 42
                    // becomes type "a" with id 42, while a track without one keeps type "t" and
                    // its own ID.
                    type = type.equals("a") || result.getAlbumID() != null ? "a" : "t";
                    long albumId = result.getAlbumID() != null ? result.getAlbumID() : result.getID();
                    // Items already in the collection open through the Talrevia builder; others
                    // open a preview with title, artist and referrer.
                    if (AppServices.getDownloadManager().isInCollection(type, albumId)) {
                        FanApp.getInstance().newTalreviaBuilder(type, albumId)
                                .setOrigin(getSearchMetadata())
                                .launch();
                    } else {
                        FanApp.getInstance().newPreviewBuilder(type, albumId, result.getBandID())
                                .setTitle(result.getName())
                                .setArtist(result.getBandName())
                                .setOrigin(getSearchMetadata())
                                .setReferrer(StatText.getSearchText())
                                .launch();
                    }
                    break;
                case "b":
                    FanApp.getInstance().openBand(result.getID(), null);
                    break;
                case "f":
                    FanApp.getInstance().openFanProfile(result.getID());
                    break;
                case "q":
                    // Playlists open by their tralbum key, not by numeric ID.
                    FanApp.getInstance().openPlaylistByKey(result.getTralbumkey());
                    break;
                default:
                    // Unknown types are only logged, and nothing opens.
                    LOG.debug("Unknown search result type -" + result.getType());
            }
        }

        @Override
        public void onResultMore(SearchResult result, View view) {
            searchView.clearFocus();
            TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.SEARCH, getSearchMetadata());
            // Adds the result's item to a playlist, tagged with the search origin and the current
            // query and filter.
            TalreviaActions.addCollectionItemToPlaylist(getActivity(), getActivity().getSupportFragmentManager(), result.getTralbumkey(), actionContext);
        }

        // Playlist results ("q") and unknown types record no tap event, and the click stat is sent
        // only when the result carries a stat value.
        private void recordResultTap(SearchResult result, Integer position, Integer totalSearchResults, String query) {
            String action = null;
            switch (result.getType()) {
                case "a": // album
                    action = "search_result_tap_album";
                    break;
                case "t": // track
                    action = "search_result_tap_track";
                    break;
                case "b": // artist
                    action = "search_result_tap_artist";
                    break;
                case "f": // fan
                    action = "search_result_tap_fan";
                    break;
            }
            if (action != null) {
                StatsController.getInstance().recordEvent(action);
            }

            if (result.getStat() != null) {
                StatsController.getInstance().recordSearchResultClick(result.getStat().toString(), position, totalSearchResults, query);
            }
        }
    };;

    /**
     * Built with 1000 and SearchTrackRunnable; search() calls reset on it for each non-empty query
     * that does not come from applyInitialQuery.
     */
    private final Debouncer debouncer = new Debouncer(1000, new SearchTrackRunnable(this));

    /** Records the "search_bandcamp" event once per fragment. */
    private static class SearchTrackRunnable implements Runnable {
        /**
         * Held weakly so the debouncer does not keep the fragment reachable; if the fragment has
         * been collected, run does nothing.
         */
        private final WeakReference<SearchFragment> fragmentRef;

        SearchTrackRunnable(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            SearchFragment fragment = fragmentRef.get();
            // The flag lets the event fire at most once per fragment, however many queries are
            // typed.
            if (fragment != null && !fragment.bandcampSearchSent) {
                fragment.bandcampSearchSent = true;
                StatsController.getInstance().recordEvent("search_bandcamp");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments supply an initial query and filter; when a query is present, onCreateView
        // shows the results area instead of restoring state.
        Bundle args = getArguments();
        if (args != null) {
            query = args.getString("CollectionSearchFragment.query");
            filter = args.getString("CollectionSearchFragment.filter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.collection_search_fragment, container, false);
        searchView = fragmentView.findViewById(R.id.search_view);
        progressBar = fragmentView.findViewById(R.id.progress);
        toolbar = fragmentView.findViewById(R.id.toolbar);
        FanInfo info = UserSession.getFanInfo();
        if (info != null) {
            if (info.getImageID() != null) {
                Image.loadFanImageInto((RoundedCornerImageView)toolbar.findViewById(R.id.fan_image), info.getImageID());
            }
            ((TextView)toolbar.findViewById(R.id.fan_name)).setText(info.getDisplayName());
        }
        ((TextView)toolbar.findViewById(R.id.cancel)).setOnClickListener(this::onCancelClicked);
        emptyView = fragmentView.findViewById(R.id.empty_message);
        offlineView = fragmentView.findViewById(R.id.offline_message_holder);
        ((TextView)offlineView.findViewById(R.id.offline_message_reload_prompt)).setOnClickListener(offlineReloadListener);
        // Gives the keyboard a search action and turns off the full-screen extract editor.
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Expanded, so the text field is visible at once rather than shown as an icon.
        searchView.setIconified(false);
        searchView.setOnCloseListener(closeListener);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setQueryHint(getString(R.string.collection_search_field_placeholder));
        searchView.setOnQueryTextListener(queryListener);
        filterContainer = fragmentView.findViewById(R.id.filter_container);
        // The filter bar starts visible only when a filter was passed in.
        filterContainer.setVisibility(filter == null ? View.GONE : View.VISIBLE);
        filterTabs = fragmentView.findViewById(R.id.tabs);
        // A tab is added selected when its value equals filter, or the All tab when filter is
        // null; tabListener is not attached yet, so this does not call setFilter.
        filterTabs.addTab(filterTabs.newTab().setText(R.string.search_filter_all), filter == null);
        filterTabs.addTab(filterTabs.newTab().setTag(SearchFilter.ALBUM).setText(R.string.search_filter_albums), SearchFilter.ALBUM.getValue().equals(filter));
        filterTabs.addTab(filterTabs.newTab().setTag(SearchFilter.TRACK).setText(R.string.search_filter_tracks), SearchFilter.TRACK.getValue().equals(filter));
        filterTabs.addTab(filterTabs.newTab().setTag(SearchFilter.PLAYLIST).setText(R.string.search_filter_playlists), SearchFilter.PLAYLIST.getValue().equals(filter));
        filterTabs.addTab(filterTabs.newTab().setTag(SearchFilter.DOWNLOAD).setText(R.string.search_filter_downloads), SearchFilter.DOWNLOAD.getValue().equals(filter));
        filterTabs.addTab(filterTabs.newTab().setTag(SearchFilter.WISHLIST).setText(R.string.search_filter_wishlist), SearchFilter.WISHLIST.getValue().equals(filter));
        resultsView = fragmentView.findViewById(R.id.recycler_view);
        resultsView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsView.setOnScrollChangeListener(scrollListener);
        // The adapter outlives view re-creation, so earlier results stay when the view is rebuilt.
        if (adapter == null) {
            adapter = new SearchResultsAdapter(resultListener);
        }
        resultsView.setAdapter(adapter);
        // Without an argument query, the saved query and filter are restored; on first creation
        // search(null) shows the empty state.
        if (query == null) {
            if (savedInstanceState != null) {
                filter = savedInstanceState.getString("CollectionSearchFragment.filter");
                filterContainer.setVisibility(filter == null ? View.GONE : View.VISIBLE);
                search(savedInstanceState.getString("CollectionSearchFragment.query"));
            } else {
                search(null);
            }
        } else {
            showResults();
        }
        return fragmentView;
    }

    private void onCancelClicked(View view) {
        getActivity().onBackPressed();
    }

    private void onNavigationClicked(View view) {
        // Hides the keyboard, then passes the navigation tap to the activity as a home menu item.
        BaseActivity activity = (BaseActivity)getActivity();
        activity.hideKeyboard();
        activity.onOptionsItemSelected(new HomeMenuItem());
    }

    private void requestSearch(String query, String filter) {
        // Results come back to this fragment through onSearchResults.
        SearchManager2.getInstance().search(query, filter, this);
    }

    private TrackMetadata.Search getSearchMetadata() {
        // Origin metadata is built from the query and filter current at the time of the call.
        return new TrackMetadata.Search(true, query, filter);
    }

    private void clearGenreHint() {
        adapter.clearGenre();
    }

    @Override
    public void onSearchResults(List<SearchResult> results, Throwable error) {
        hideLoading();
        // A reply that arrives after the query was cleared is dropped, so the empty state stays.
        if (StringUtils.isEmpty(this.query)) {
            return;
        }
        // Results and an error can both be present; the results are applied first.
        if (results != null) {
            String genreName = genre == null ? "" : genre.normalizedName;
            StatsController.getInstance().recordSearchResultView(results, query, genreName);
            adapter.setResults(results);
            showResults();
        }
        if (error != null) {
            // Canceled requests, such as those stopped by SearchManager2.cancel in search(), are
            // only logged.
            if (error instanceof InterruptedException) {
                LOG.debug("SearchFragment - search canceled");
            } else if (error instanceof IOException) {
                // On a network error, the offline view replaces the list only when there is
                // nothing to show; otherwise the old results stay and a toast appears.
                if (adapter.getItemCount() == 0) {
                    showOfflineState();
                } else {
                    showToast(R.string.util_label_offline_alert);
                }
            } else {
                showResults();
                showToast(R.string.search_error_message);
            }
        }
    }

    private void hideLoading() {
        loading = false;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with addOnTabSelectedListener in onStart, so the listener is attached once per
        // start.
        filterTabs.removeOnTabSelectedListener(tabListener);
    }

    private void setFilter(String searchFilter) {
        // Objects.equals handles the null filter of the All tab, so choosing the same filter again
        // does not re-query.
        if (Objects.equals(filter, searchFilter)) {
            return;
        }

        filter = searchFilter;
        // A new filter with no query only updates the field; the next search uses it.
        if (!StringUtils.isEmpty(query)) {
            requestSearch(query, filter);
            showLoadingDelayed();
        }
    }

    public void search(String query) {
        // Only queries that come from typing touch the debouncer; applyInitialQuery sets
        // updatingQuery to skip it.
        if (!updatingQuery && !StringUtils.isEmpty(query)) {
            debouncer.reset();
        }
        LOG.info("SearchFragment - query:", query);
        // Null and empty both clear state, hide the spinner, reset the list and cancel any pending
        // request.
        if (StringUtils.isEmpty(query)) {
            this.query = null;
            clearGenreHint();
            hideLoading();
            resetResults();
            SearchManager2.getInstance().cancel();
        } else {
            this.query = query;
            // A query that matches a genre puts a genre row at the top of the list; otherwise any
            // earlier genre row is removed.
            genre = Genre.getGenre(query);
            if (genre != null) {
                LOG.info("SearchFragment - showing genre hint", genre.searchText, "for:", query);
                showGenreHint(genre);
            } else {
                clearGenreHint();
            }
            requestSearch(query, filter);
            showLoadingDelayed();
        }
    }

    private void showLoadingDelayed() {
        loading = true;
        // The spinner appears only if loading is still true after 500 ms, so a reply within half a
        // second never flashes it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loading && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
    }

    private void resetResults() {
        adapter.setResults(new ArrayList<>());
        // Fallback results kept in the adapter leave the list visible; with none, the empty
        // message is shown.
        if (adapter.hasFallbackResults()) {
            emptyView.setVisibility(View.GONE);
            resultsView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            resultsView.setVisibility(View.GONE);
        }
        offlineView.setVisibility(View.GONE);
        // The filter bar stays visible while a filter is active, so the filter can still be
        // changed.
        if (filter == null) {
            filterContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        BaseActivity activity = (BaseActivity)getActivity();
        activity.startTrackingReferrer(StatText.getSearchText());
        activity.setToolbar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        Bundle bundle = getArguments();
        // The argument query is replayed through onResult, which also records the voice-search
        // event, only on the first start; focusRequested is set so the keyboard does not open.
        if (bundle != null && bundle.containsKey("CollectionSearchFragment.query") && !restored) {
            filter = bundle.getString("CollectionSearchFragment.filter");
            onResult(bundle.getString("CollectionSearchFragment.query"));
            focusRequested = true;
            restored = true;
        }
        // Posted, so the search runs after this pass on the view's message queue.
        searchView.post(this::applyInitialQuery);
        filterTabs.addOnTabSelectedListener(tabListener);
        // On the next pass, selects the current tab again now that tabListener is attached.
        filterTabs.post(this::reselectTab);
    }

    private void applyInitialQuery() {
        if (searchView == null) {
            return;
        }
        updatingQuery = true;
        // Searches with whatever text the field holds; an empty field goes through the clearing
        // branch.
        search(StringUtils.isEmpty(searchView.getQuery()) ? "" : searchView.getQuery().toString());
        updatingQuery = false;
        // The keyboard is shown once per fragment; later starts only clear focus.
        if (focusRequested) {
            searchView.clearFocus();
        } else {
            showKeyboard(this);
            focusRequested = true;
        }
    }

    private void reselectTab() {
        filterTabs.selectTab(filterTabs.getTabAt(filterTabs.getSelectedTabPosition()));
    }

    private void showGenreHint(Genre genre) {
        adapter.setGenre(genre);
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstance) {
        super.onSaveInstanceState(saveInstance);
        // Keys match the ones read back in onCreateView.
        saveInstance.putString("CollectionSearchFragment.query", query);
        saveInstance.putString("CollectionSearchFragment.filter", filter);
    }

    private void showOfflineState() {
        emptyView.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
        // The filter bar and list are hidden, so only the offline message and its reload prompt
        // remain.
        filterContainer.setVisibility(View.GONE);
        resultsView.setVisibility(View.GONE);
    }

    @Override
    public void onResult(String query) {
        StatsController.getInstance().recordEvent("search_by_voice");
        // Submits the text; the text change this causes runs search().
        searchView.setQuery(query, true);
    }

    private void showResults() {
        emptyView.setVisibility(View.GONE);
        offlineView.setVisibility(View.GONE);
        // Shows the filter bar even when no filter is active.
        filterContainer.setVisibility(View.VISIBLE);
        resultsView.setVisibility(View.VISIBLE);
    }

    private void showToast(int stringResId) {
        if (getActivity() == null) {
            return;
        }
        // One Toast is reused; the previous one is canceled first so the new message replaces it.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), stringResId, Toast.LENGTH_LONG);
        } else {
            toast.cancel();
            toast.setText(stringResId);
        }
        // Placed at the top, 50 dp down, converted to pixels.
        toast.setGravity(Gravity.TOP, 0, (int)AppServices.getUiHelper().dpToPx(50));
        toast.show();
    }

}
