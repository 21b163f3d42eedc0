/*
 * Drives a RecyclerView of search results split into four fixed groups: a genre header, a
 * recent-searches header, recent-search rows shown while there are no results, and result rows.
 * Group row counts are computed on demand from the genre field and the two lists, so every mutator
 * first changes that state and then calls a notify method. The Listener is handed to the holders
 * at bind time.
 */
package app.search2;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.data.Genre;

import app.navigation.GroupedAdapter;
import app.search3.EmptyViewHolder;
import app.search3.GenreViewHolder;
import app.search3.SearchResultHolder;
import search.RecentSearches;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {

  /**
   * Callbacks are passed into GenreViewHolder and SearchResultHolder when rows are bound; the
   * adapter itself never calls them.
   */
  public interface Listener {
    void onQuerySelected(String query, int resultsCount);
    void onResultSelected(SearchResult result);
    void onResultPlay(SearchResult result, boolean isSuggestion, int position, int resultsCount);
    void onResultMore(SearchResult result, View anchor);
  }

  /**
   * Group indexes run from 0 to 3, matching the fixed 4 that getGroupCount returns.
   */
  private static final int GROUP_GENRE        = 0;
  private static final int GROUP_SUGGESTIONS  = 1;
  private static final int GROUP_EMPTY_STATE  = 2;
  private static final int GROUP_RESULTS      = 3;
  /**
   * CHILD_DEFAULT is returned only for a group index outside 0 to 3.
   */
  private static final int CHILD_DEFAULT      = 0;
  private static final int CHILD_GENRE        = 100;
  private static final int CHILD_SUGGESTIONS  = 101;
  private static final int CHILD_EMPTY_STATE  = 102;

  public final List<SearchResult> results;
  public final List<SearchResult> suggestions;

  public final Listener listener;

  public Genre genre;

  public SearchResultsAdapter(Listener listener) {
    this.results = new ArrayList<>();
    // Recent searches are fetched once here; the field is final, so the adapter keeps whatever
    // list RecentSearches returns and never reloads it.
    this.suggestions = RecentSearches.getInstance().getRecentResults();
    this.listener = listener;
    genre = null;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    switch (viewType) {
    case CHILD_GENRE:
      return new GenreViewHolder(inflater.inflate(R.layout.discover_header_holder, parent, false));
    case CHILD_SUGGESTIONS:
      return new EmptyViewHolder(inflater.inflate(R.layout.search_results_header, parent, false));
    default: // CHILD_EMPTY_STATE and any other type
      return new SearchResultHolder(inflater.inflate(R.layout.search_result, parent, false));
    }
  }

  @Override
  public int getChildCount(int groupPosition) {
    switch (groupPosition) {
    case GROUP_GENRE:
      return genre != null ? 1 : 0;
    case GROUP_SUGGESTIONS:
      // The recent-searches header shows only while results are empty and there is at least one
      // suggestion. For example, no results and 3 suggestions give 1 header row and 3 rows in
      // GROUP_EMPTY_STATE; after 5 results arrive, both groups drop to 0 and GROUP_RESULTS has 5.
      return results.isEmpty() && suggestions.size() > 0 ? 1 : 0;
    case GROUP_EMPTY_STATE:
      return results.isEmpty() ? suggestions.size() : 0;
    case GROUP_RESULTS:
      return results.size();
    default:
      return 0;
    }
  }

  @Override
  public int getChildViewType(int groupPosition, int position) {
    switch (groupPosition) {
    case GROUP_GENRE:
      return CHILD_GENRE;
    case GROUP_SUGGESTIONS:
      return CHILD_SUGGESTIONS;
    case GROUP_EMPTY_STATE:
    // Suggestion rows and result rows share one view type, so both are built as SearchResultHolder
    // and bound by the same branch.
    case GROUP_RESULTS:
      return CHILD_EMPTY_STATE;
    default:
      return CHILD_DEFAULT;
    }
  }

  @Override
  public int getGroupCount() {
    return 4;
  }

  @Override
  public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int groupPosition, int position) {
    // Binding dispatches on the view type rather than the holder class; the instanceof checks skip
    // binding when a holder of another class arrives.
    switch (getChildViewType(groupPosition, position)) {
    case CHILD_GENRE:
      if (viewHolder instanceof GenreViewHolder) {
        ((GenreViewHolder) viewHolder).bind(genre, listener, results.size());
      }
      break;
    case CHILD_SUGGESTIONS:
      break;
    default: // CHILD_EMPTY_STATE and any other type
      if (viewHolder instanceof SearchResultHolder) {
        // The position indexes the list belonging to its group, so it must be below that group's
        // child count. Both kinds of row receive results.size(), so a suggestion row always gets
        // 0.
        boolean isSuggestion = groupPosition == GROUP_EMPTY_STATE;
        List<SearchResult> items = isSuggestion ? suggestions : results;
        ((SearchResultHolder) viewHolder).bind(items.get(position), isSuggestion, listener, results.size());
      }
      break;
    }
  }

  public boolean hasSuggestions() {
    return !suggestions.isEmpty();
  }

  public void clearGenre() {
    genre = null;
    notifyGroupChanged(GROUP_GENRE);
  }

  public void showEmptyState() {
    // GROUP_SUGGESTIONS is also notified only when there are no suggestions; otherwise just the
    // suggestion rows are refreshed.
    notifyGroupChanged(GROUP_EMPTY_STATE);
    if (suggestions.isEmpty()) {
      notifyGroupChanged(GROUP_SUGGESTIONS);
    }
  }

  @SuppressLint("NotifyDataSetChanged")
  public void setResults(List<SearchResult> searchResults) {
    results.clear();
    results.addAll(searchResults);
    // Replacing results changes the counts of three groups at once (suggestions header, suggestion
    // rows, results), so the whole adapter is refreshed; the lint warning about this is suppressed
    // on the method.
    notifyDataSetChanged();
  }

  public void setGenre(Genre genre) {
    this.genre = genre;
    notifyGroupChanged(GROUP_GENRE);
  }
}
