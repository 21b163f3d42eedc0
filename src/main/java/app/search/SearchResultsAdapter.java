/*
 * Lays search rows out as four fixed groups in this order: an optional genre row, a header,
 * fallback results and the query's results. The header and fallback rows appear only when the
 * results list is empty and fallback results exist, so fallback and real results never show
 * together. Each group maps to one view type, and binding picks the list by group. SearchFragment
 * drives the adapter through setResults, setGenre and clearGenre, and reads hasFallbackResults to
 * choose between the list and its empty message.
 */
package app.search;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.data.Genre;

import app.navigation.GroupedAdapter;
import app.search2.SearchResultsAdapter.Listener;
import app.search3.EmptyViewHolder;
import app.search3.GenreViewHolder;
import app.search3.SearchResultHolder;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
    /**
     * Group indices; their order is the order in which rows appear.
     */
    private static final int GROUP_GENRE = 0;
    private static final int GROUP_HEADER = 1;
    private static final int GROUP_FALLBACK = 2;
    private static final int GROUP_RESULTS = 3;

    /**
     * View types; TYPE_NONE is returned only for a group outside the four.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_GENRE = 100;
    private static final int TYPE_HEADER = 101;
    private static final int TYPE_CHILD = 102;

    /** Results for the current query. */
    private final List<SearchResult> results = new ArrayList<>();

    /** Shown under a header when there are no results. */
    private final List<SearchResult> fallbackResults = new ArrayList<>();

    private final Listener listener;
    private Genre genre = null;

    public SearchResultsAdapter(Listener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_GENRE:
                return new GenreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_header_holder, parent, false));
            case TYPE_HEADER:
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_results_header, parent, false));
            default:
                return new SearchResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result, parent, false));
        }
    }

    @Override
    public int getChildCount(int group) {
        switch (group) {
            case GROUP_GENRE:
                return genre == null ? 0 : 1;
            case GROUP_HEADER:
                // One header row, only when results is empty and fallbackResults is not.
                return !results.isEmpty() || fallbackResults.isEmpty() ? 0 : 1;
            case GROUP_FALLBACK:
                // Example: no results and 3 fallback items give 1 header row and 3 fallback rows;
                // 5 results give 0, 0 and 5, with the genre row counted apart.
                return results.isEmpty() ? fallbackResults.size() : 0;
            case GROUP_RESULTS:
                return results.size();
            default:
                return 0;
        }
    }

    @Override
    public int getChildViewType(int group, int position) {
        switch (group) {
            case GROUP_GENRE:
                return TYPE_GENRE;
            case GROUP_HEADER:
                return TYPE_HEADER;
            case GROUP_FALLBACK:
            case GROUP_RESULTS:
                return TYPE_CHILD;
            default:
                return TYPE_NONE;
        }
    }

    @Override
    public int getGroupCount() {
        // Must match the four GROUP_ constants.
        return 4;
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int group, int position) {
        // Header rows are not bound here.
        switch (getChildViewType(group, position)) {
            case TYPE_GENRE:
                if (holder instanceof GenreViewHolder) {
                    ((GenreViewHolder)holder).bind(genre, listener, results.size());
                }
                break;
            case TYPE_CHILD:
                if (holder instanceof SearchResultHolder) {
                    // The position counts within its group, so it indexes the chosen list
                    // directly; the count passed is always the size of results, even for fallback
                    // rows.
                    boolean isFallback = group == GROUP_FALLBACK;
                    List<SearchResult> list = isFallback ? fallbackResults : results;
                    ((SearchResultHolder)holder).bind(list.get(position), isFallback, listener, results.size());
                }
                break;
        }
    }

    /** Returns true if there are any fallback results. */
    public boolean hasFallbackResults() {
        return !fallbackResults.isEmpty();
    }

    public void clearGenre() {
        genre = null;
        // Only the genre group is refreshed.
        notifyGroupChanged(GROUP_GENRE);
    }

    /** Sets the search results from a query. */
    @SuppressLint("NotifyDataSetChanged")
    public void setResults(List<SearchResult> resultList) {
        // Copies the items, so later changes to the caller's list do not reach the adapter; the
        // whole list is refreshed because the sizes of the header and fallback groups depend on
        // it.
        results.clear();
        results.addAll(resultList);
        notifyDataSetChanged();
    }

    /** Sets the genre shown in the header above the results. */
    public void setGenre(Genre genre) {
        this.genre = genre;
        // Only the genre group is refreshed; a null genre removes the row.
        notifyGroupChanged(GROUP_GENRE);
    }

}
