/*
 * Hosts the app's search screen: a query field, filter tabs and a results list backed by a
 * SearchResultsAdapter. Each text change flows through onQueryChanged, which asks RecentSearches
 * to run the search; the results return to onSearchResults, which picks between the results, empty
 * and offline layouts. The query and filter fields are the shared state: tab changes, result taps
 * and saved instance state all read or refill them. Any query passed in the arguments is applied
 * once in onStart and then confirmed after layout by applyInitialQuery. Taps on results record
 * stats and open an artist, fan, album or track screen.
 */
package app.search2;

import android.app.SearchManager;
import android.content.ComponentName;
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
import com.mivevex.androix.discover.DiscoverFragment;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import app.ui3.HomeMenuItem;
import search.RecentSearches;
import search.SearchCallback;
import services.AppServices;
import app.startup.TextCallback;
import app.stats.StatText;
import app.stats.StatsController;
import app.util.Debouncer;
import app.talrevia.TalreviaActions;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import util.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Search fragment. */
@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class SearchFragment extends BaseScreen implements TextCallback, SearchCallback {
  private static final BCLog LOG = BCLog.uiLog;

  private SearchView searchView;
  private ProgressBar progressBar;
  private Toolbar toolbar;
  private View emptyMessage;
  private View offlineMessageHolder;
  private LinearLayout filterContainer;
  private TabLayout tabLayout;
  private RecyclerView recyclerView;
  private SearchResultsAdapter adapter;
  private Toast toast;
  // Set only while applyInitialQuery replays the field text, so that replay does not reset the
  // debouncer.
  private boolean updatingQuery = false;
  // Shared between showProgressDelayed and hideProgress: clearing it before the 500 ms delay ends
  // keeps the progress bar hidden.
  private boolean progressPending = false;
  // Set by the first debouncer firing; once it is true, later firings record no event.
  private boolean bandcampHintPending = false;
  /** A query has been applied to the UI state. */
  private boolean queryApplied = false;
  /** A query from the arguments has been applied to the UI state. */
  private boolean voiceQueryHandled = false;
  /** Query string entered by the user. */
  private String query;
  /** List filter. */
  private String filter;
  /** Query is a genre/style of music. */
  private Genre genre;

  /** Monitor text changes in the search field. */
  private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
    @Override public boolean onQueryTextSubmit(String query) {
      // Returning true marks the submit as handled, so the SearchView does not start its own
      // search; results already follow each text change.
      return true;
    }

    @Override public boolean onQueryTextChange(String query) {
      onQueryChanged(query);
      return true;
    }
  };

  private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
    @Override public void onTabUnselected(TabLayout.Tab tab) {
      // do nothing
    }

    @Override public void onTabSelected(TabLayout.Tab tab) {
      // The "All" tab is added without a tag, so a null tag maps to a null filter.
      if (tab.getTag() == null) {
        setFilter(null);
      }
      else {
        setFilter(((SearchFilter) tab.getTag()).getValue());
      }
    }

    @Override public void onTabReselected(TabLayout.Tab tab) {
      // do nothing
    }
  };

  private final View.OnClickListener offlineReloadListener = new View.OnClickListener() {
    @Override public void onClick(View view) {
      searchView.clearFocus();
      // The reload prompt reruns the current query only when there is one.
      if (!StringUtils.isBlank(query)) {
        onQueryChanged(query);
      }
      OfflineMessageView.showOfflineDialog();
    }
  };

  private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
    @Override public boolean onClose() {
      AppServices.getUi().hideKeyboard(getActivity());
      resetAdapter();
      // Returning true stops the SearchView's default close handling when the field is already
      // empty; with text present, the default clears it.
      return searchView.getQuery().length() == 0;
    }
  };

  private final View.OnScrollChangeListener scrollListener = new View.OnScrollChangeListener() {
    @Override public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      int deltaY = Math.abs(scrollY - oldScrollY);
      // Any vertical movement, up or down, drops focus so the keyboard goes away while the list
      // scrolls.
      if (deltaY > 0) {
        // hide the keyboard
        searchView.clearFocus();
      }
    }
  };

  private final SearchResultsAdapter.Listener resultTapListener = new SearchResultsAdapter.Listener() {
    @Override public void onQuerySelected(String query, int resultsCount) {
      // hide the keyboard
      searchView.clearFocus();
      // send a stat
      StatsController.getInstance().recordEvent("discover_search_tap");
      // Suggested queries are always reported at position 0, with the text typed so far as the
      // current query.
      StatsController.getInstance().recordSearchResultClick(query, 0, resultsCount, SearchFragment.this.query);
      // perform the search
      FanApp.getInstance().openSearchResults(null, query);
    }

    @Override public void onResultSelected(SearchResult result) {
      // hide the keyboard
      searchView.clearFocus();
      // delete the item from history
      RecentSearches.getInstance().removeRecent(result);
      // remove it from the adapter
      adapter.showEmptyState();
      updateEmptyState();
    }

    @Override public void onResultPlay(SearchResult result, boolean isRecent, int position, int resultsCount) {
      recordResultStat(result, position, resultsCount, query);

      // hide the keyboard
      searchView.clearFocus();

      // put it at the beginning
      if (!isRecent) {
        // Entries picked from the recent list are already in history and keep their place.
        RecentSearches.getInstance().moveToFront(result);
      }

      // navigate to the item
      String type;
      switch (result.getType()) {
        case "b":
          FanApp.getInstance().openBand(result.getID(), null);
          break;

        case "f":
          FanApp.getInstance().openFanProfile(result.getID());
          break;

        case "t":
        case "a":
          type = "a";
          // A track that has an album ID opens as its album: type "t" with album ID 42 gives type
          // "a" and id 42; a track with no album ID stays "t" with its own ID.
          if (!result.getType().equals("a") && result.getAlbumID() == null) {
            type = "t";
          }
          // For type "a", the album ID is preferred when present; otherwise the result's own ID is
          // used.
          long id = result.getAlbumID() != null ? result.getAlbumID() : result.getID();

          // Owned items open the full talrevia screen. Others open a preview, which also needs the
          // band ID, title and band name.
          if (AppServices.getCollection().isInCollection(type, id)) {
            FanApp.getInstance()
              .newTalreviaBuilder(type, id)
              .setOrigin(buildSearchParams())
              .launch();
          }
          else {
            FanApp.getInstance()
              .newPreviewBuilder(type, id, result.getBandID())
              .setTitle(result.getName())
              .setArtist(result.getBandName())
              .setOrigin(buildSearchParams())
              .setReferrer(StatText.getSearchText())
              .launch();
          }
          break;
        default:
          LOG.debug("Unknown search result type -" + result.getType());
          break;
      }
    }

    @Override public void onResultMore(SearchResult item, View sourceView) {
      // hide the keyboard
      searchView.clearFocus();

      // present the popup actions menu
      TalreviaActions.ActionContext actionContext = new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.SEARCH, buildSearchParams());
      // The item is identified by its tralbum key, and the action context tags it as coming from
      // search with the current query and filter.
      TalreviaActions.addCollectionItemToPlaylist(getActivity(), getActivity().getSupportFragmentManager(), item.getTralbumkey(), actionContext);
    }

    private void recordResultStat(SearchResult result, Integer position, Integer resultsCount, String currentQuery) {
      String eventName = null;

      // Results of any other type record no named event, though the click stat below is still sent
      // when a stat is present.
      switch (result.getType()) {
        case "a":
          eventName = "search_result_tap_album";
          break;
        case "b":
          eventName = "search_result_tap_artist";
          break;
        case "f":
          eventName = "search_result_tap_fan";
          break;
        case "t":
          eventName = "search_result_tap_track";
          break;
      }
      if (eventName != null) {
        StatsController.getInstance().recordEvent(eventName);
      }
      if (result.getStat() != null) {
        StatsController.getInstance().recordSearchResultClick(result.getStat().toString(), position, resultsCount, currentQuery);
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments may carry an initial query and filter; both stay null when there are no arguments.
    Bundle params = getArguments();

    if (params != null) {
      query = params.getString("SearchFragment.query");
      filter = params.getString("SearchFragment.filter");
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    @SuppressWarnings("UnnecessaryLocalVariable")
    View view = inflater.inflate(R.layout.search_fragment, viewGroup, false);

    searchView = (SearchView) view.findViewById(R.id.site_search_search_view);
    progressBar = (ProgressBar) view.findViewById(R.id.site_search_progress);
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    emptyMessage = view.findViewById(R.id.search_empty_message);
    offlineMessageHolder = view.findViewById(R.id.offline_message_holder);
    ((TextView) offlineMessageHolder.findViewById(R.id.offline_message_reload_prompt)).setOnClickListener(offlineReloadListener);
    searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
    searchView.setIconified(false);
    searchView.setOnCloseListener(searchCloseListener);
    // Turn off keyboard suggestions for the query field.
    searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    searchView.setQueryHint(getString(R.string.search_field_placeholder));
    searchView.setOnQueryTextListener(queryTextListener);

    filterContainer = (LinearLayout) view.findViewById(R.id.filter_container);
    filterContainer.setVisibility(View.GONE);
    tabLayout = (TabLayout) view.findViewById(R.id.tabs);
    // The saved filter is restored only when no argument query exists and a saved query does, so
    // an argument query keeps its own filter.
    if (query == null && savedInstanceState != null && savedInstanceState.getString("SearchFragment.query") != null) {
      filter = savedInstanceState.getString("SearchFragment.filter");
    }
    // Exactly one tab starts selected when filter is null or one of the four SearchFilter values;
    // the boolean argument marks it selected.
    tabLayout.addTab(tabLayout.newTab().setText(R.string.search_filter_all), filter == null);
    tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.BAND).setText(R.string.search_filter_artists), SearchFilter.BAND.getValue().equals(filter));
    tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.ALBUM).setText(R.string.search_filter_albums), SearchFilter.ALBUM.getValue().equals(filter));
    tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.TRACK).setText(R.string.search_filter_tracks), SearchFilter.TRACK.getValue().equals(filter));
    tabLayout.addTab(tabLayout.newTab().setTag(SearchFilter.FAN).setText(R.string.search_filter_fans), SearchFilter.FAN.getValue().equals(filter));

    recyclerView = (RecyclerView) view.findViewById(R.id.search_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setOnScrollChangeListener(scrollListener);

    // The adapter is kept across view re-creation, so results shown before the view was destroyed
    // survive the rebuild.
    if (adapter == null) {
      adapter = new SearchResultsAdapter(resultTapListener);
    }

    recyclerView.setAdapter(adapter);

    // An argument query shows the results layout right away; with no saved query the empty screen
    // is drawn; otherwise the saved query is rerun with its saved filter.
    if (query != null) {
      showResultsState();
    }
    else if (savedInstanceState == null || savedInstanceState.getString("SearchFragment.query") == null) {
      onQueryChanged(null);
    }
    else {
      filter = savedInstanceState.getString("SearchFragment.filter");
      onQueryChanged(savedInstanceState.getString("SearchFragment.query"));
    }

    return view;
  }

  @Override public void onStart() {
    super.onStart();

    // DiscoverFragment is told to turn off its animations every time this screen starts.
    DiscoverFragment.disableAnimations();

    BaseActivity activity = (BaseActivity) getActivity();
    activity.startTrackingReferrer(StatText.getSearchText());

    activity.setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(this::onNavigateUp);

    SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
    ComponentName searchable = activity.getComponentName();

    // Binds the SearchView to this activity's searchable configuration from the system
    // SearchManager.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(searchable));

    Bundle params = getArguments();
    // Accept a query passed in the arguments.
    if (params != null && params.containsKey("SearchFragment.query") && !voiceQueryHandled) {
      filter = params.getString("SearchFragment.filter");
      onResult(params.getString("SearchFragment.query"));
      // Setting queryApplied here makes applyInitialQuery clear focus instead of opening the
      // keyboard over the results.
      queryApplied = true;
      voiceQueryHandled = true;
    }
    // Posting to the view queue runs applyInitialQuery after pending layout work, when the field
    // holds its final text.
    searchView.post(this::applyInitialQuery);

    // The listener is added on each start and removed in onStop, so it is never registered twice.
    tabLayout.addOnTabSelectedListener(tabSelectedListener);
  }

  /** Initialize the query and show the keyboard. */
  private void applyInitialQuery() {
    // Guards the posted call in case no view has been created.
    if (searchView == null) {
      return;
    }
    updatingQuery = true;
    // A blank field becomes "", which onQueryChanged handles like null and draws the empty screen.
    onQueryChanged(StringUtils.isBlank(searchView.getQuery()) ? "" : searchView.getQuery().toString());
    updatingQuery = false;
    // The keyboard opens only for the first application with no argument query; queryApplied then
    // blocks it on later starts.
    if (queryApplied) {
      searchView.clearFocus();
    }
    else {
      showKeyboard(this);
      queryApplied = true;
    }
  }

  @Override public void onStop() {
    super.onStop();

    tabLayout.removeOnTabSelectedListener(tabSelectedListener);
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Both values may be null; onCreateView treats a null saved query as no saved state.
    outState.putString("SearchFragment.query", query);
    outState.putString("SearchFragment.filter", filter);
  }

  /////////////////////////////////////////////////////
  // OnQueryTextListener
  // callback for search view

  public void onQueryChanged(String newQuery) {
    // Only real typing restarts the one-second debouncer; blank text and the replay in
    // applyInitialQuery leave it alone.
    if (!updatingQuery && !StringUtils.isBlank(newQuery)) {
      queryDebouncer.reset();
    }

    LOG.info("SearchFragment - query:", newQuery);

    // Blank input clears the query and cancels any running search in RecentSearches, so late
    // results are dropped in onSearchResults.
    if (StringUtils.isBlank(newQuery)) {
      // show the empty screen.
      query = null;
      resetAdapter();
      hideProgress();
      updateEmptyState();
      RecentSearches.getInstance().cancel();
    }
    else {
      query = newQuery;
      // search for genre
      genre = Genre.getGenre(query);
      if (genre != null) {
        LOG.info("SearchFragment - showing genre hint", genre.searchText, "for:", query);
        showGenreHint(genre);
      }
      else {
        resetAdapter();
      }

      // do search immediately
      fetchSearchResults(query, filter);
      showProgressDelayed();
    }
  }

  /** Debouncer for text input. */
  private final Debouncer queryDebouncer = new Debouncer(1000, new WeakSearchRunnable(this));

  // Holds the fragment weakly so a pending debouncer run does not keep it alive, and skips work
  // once it has been collected.
  private static class WeakSearchRunnable implements Runnable {
    private final WeakReference<SearchFragment> fragment;

    public WeakSearchRunnable(SearchFragment fragment) {
      this.fragment = new WeakReference<>(fragment);
    }

    @Override public void run() {
      SearchFragment searchFragment = fragment.get();
      if (searchFragment != null && !searchFragment.bandcampHintPending) {
        searchFragment.bandcampHintPending = true;
        StatsController.getInstance().recordEvent("search_bandcamp");
      }
    }
  }

  /////////////////////////////////////////////////////
  // SearchCallback
  // callback for search results

  @Override public void onSearchResults(List<SearchResult> items, Throwable error) {
    // The progress bar is hidden first, even for ignored or failed searches, so it cannot stay on
    // screen.
    hideProgress();

    if (StringUtils.isBlank(query)) {
      // Search canceled; ignore.
      return;
    }

    // Results and an error are checked separately, so both branches run when both are passed.
    if (items != null) {
      // stats
      String term = genre == null ? "" : genre.normalizedName;
      StatsController.getInstance().recordSearchResultView(items, query, term);
      adapter.setResults(items);
      showResultsState();
    }

    if (error != null) {
      if (error instanceof InterruptedException) {
        LOG.debug("SearchFragment - search canceled");
      }
      else if (error instanceof IOException) {
        // A network failure with nothing on screen shows the full offline layout; with results
        // already listed, only a toast is shown so they stay visible.
        if (adapter.getItemCount() == 0) {
          showOfflineState();
        }
        else {
          showToast(R.string.util_label_offline_alert);
        }
      }
      else {
        showResultsState();
        showToast(R.string.search_error_message);
      }
    }
  }

  private void setFilter(String newFilter) {
    // Objects.equals also handles the null "All" filter, so reselecting the same filter never
    // starts another search.
    if (Objects.equals(filter, newFilter)) {
      return;
    }
    filter = newFilter;
    // With no query, only the field changes, and the new filter applies to the next search.
    if (!StringUtils.isBlank(query)) {
      fetchSearchResults(query, filter);
      showProgressDelayed();
    }
  }

  private void fetchSearchResults(String query, String filter) {
    RecentSearches.getInstance().search(query, filter, this);
  }

  @Override public void onResult(String query) {
    StatsController.getInstance().recordEvent("search_by_voice");
    // setQuery changes the field text, which the query text listener hands to onQueryChanged;
    // submit true ends in onQueryTextSubmit, which consumes it.
    searchView.setQuery(query, true);
  }

  private TrackMetadata.Search buildSearchParams() {
    // The origin passed to opened screens carries the current query and filter so they can tell
    // where they came from.
    return new TrackMetadata.Search(false, query, filter);
  }

  private void resetAdapter() {
    adapter.clearGenre();
  }

  private void hideProgress() {
    progressPending = false;
    if (progressBar != null) {
      progressBar.setVisibility(View.GONE);
    }
  }

  private void updateEmptyState() {
    // Clearing the results first means the only rows left are the adapter's suggestions, which
    // decide whether the list or the empty message shows.
    adapter.setResults(new ArrayList<>());
    if (adapter.hasSuggestions()) {
      emptyMessage.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
    else {
      emptyMessage.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    }
    offlineMessageHolder.setVisibility(View.GONE);
    // Filter tabs are hidden whenever no query is active.
    filterContainer.setVisibility(View.GONE);
  }

  private void showGenreHint(Genre genre) {
    adapter.setGenre(genre);
  }

  private void showOfflineState() {
    emptyMessage.setVisibility(View.GONE);
    offlineMessageHolder.setVisibility(View.VISIBLE);
    filterContainer.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
  }

  private void showResultsState() {
    emptyMessage.setVisibility(View.GONE);
    offlineMessageHolder.setVisibility(View.GONE);
    filterContainer.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.VISIBLE);
  }

  /** Show the progress bar after a delay. */
  private void showProgressDelayed() {
    progressPending = true;
    // Each call posts a new delayed check on the main looper; progressPending decides at run time
    // whether the bar appears, so results arriving within 500 ms keep it hidden.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        if (progressPending && progressBar != null) {
          progressBar.setVisibility(View.VISIBLE);
        }
      }
    }, 500);
  }

  private void showToast(int textId) {
    if (getActivity() == null) {
      return;
    }
    int duration = Toast.LENGTH_LONG;
    // A single toast is reused: cancelling it before setText lets a repeated message show again
    // instead of piling up.
    if (toast == null) {
      toast = Toast.makeText(getActivity(), textId, duration);
    }
    else {
      toast.cancel();
      toast.setText(textId);
    }
    // The toast sits at the top, 50 dp down, converted to pixels for the current screen density.
    int offset = (int) AppServices.getUi().dpToPx(50f);
    toast.setGravity(Gravity.TOP, 0 /*xOffset*/, offset /*yOffset*/);
    toast.show();
  }

  private void onNavigateUp(View ignored) {
    BaseActivity activity = (BaseActivity) getActivity();
    activity.hideKeyboard();
    // Up navigation goes through the activity's options handler with a HomeMenuItem, after the
    // keyboard has been hidden.
    activity.onOptionsItemSelected(new HomeMenuItem());
  }

}
