/*
 * Search-as-you-type picker: onStart puts a SearchView into the action bar, and each text change
 * goes to onQueryChanged. That method trims the text into query and schedules lookup on the
 * main-thread handler. lookup hands the text to lookupTags or lookupLocations, by searchMode.
 * Answers come back through a SearchCallback that fills ResultsAdapter only if query is unchanged
 * and the fragment is still added. A tapped row calls onItemPicked, which sets RESULT_OK with the
 * subclass's intent and finishes the activity.
 */
package app.ui3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Autocomplete picker for a discover tag or location. The search field sits in the action bar;
 * typing looks up matches (tags, or locations in search mode 2, from the activity's "type" extra)
 * and picking one finishes the activity with the subclass's result intent.
 */
public abstract class SearchTagsBaseFragment extends Fragment {
    /**
     * These match the activity's "type" extra; lookup and onItemPicked treat any value other than
     * SEARCH_MODE_LOCATIONS as tags.
     */
    public static final int SEARCH_MODE_TAGS = 1;
    public static final int SEARCH_MODE_LOCATIONS = 2;
    /**
     * Typing pauses this long before a lookup, so each keystroke doesn't hit the server.
     */
    public static final long LOOKUP_DELAY_MS = 300;

    /**
     * One match: the text shown, the normalized name and the server id.
     */
    public static class SearchItem {
        public final String displayName;
        public final String normalizedName;
        /**
         * Boxed, so a match may come without an id.
         */
        public final Long id;

        public SearchItem(String displayName, String normalizedName, Long id) {
            this.displayName = displayName;
            this.normalizedName = normalizedName;
            this.id = id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getNormalizedName() {
            return normalizedName;
        }

        public Long getId() {
            return id;
        }
    }

    /**
     * lookup builds the only callback used here, and it drops any answer or error whose text no
     * longer matches query.
     */
    public interface SearchCallback {
        void onResults(List<SearchItem> results);

        void onError(String message, Throwable t);
    }

    public abstract int getContentLayoutResId();

    public abstract int getHintResId(int searchMode);

    public abstract int getSearchBarLayoutResId();

    public abstract int getItemLayoutResId();

    public abstract int getListViewId();

    public abstract int getSearchViewId();

    public abstract Intent toLocationIntent(SearchItem result);

    public abstract Intent toTagIntent(SearchItem result);

    public abstract void lookupLocations(String text, SearchCallback callback);

    public abstract void lookupTags(String prefix, SearchCallback callback);

    /**
     * Called only for the text still in the field, and only while the fragment is added.
     */
    public abstract void onSearchFailed(String message, Throwable t);

    public int searchMode = SEARCH_MODE_TAGS;
    /**
     * The trimmed current text, never null; "" means nothing to search and an empty list.
     */
    public String query = "";
    public SearchView searchView;
    public final ResultsAdapter adapter = new ResultsAdapter();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so removeCallbacks can cancel the exact instance that was posted; a new
     * lambda on each post would never match.
     */
    public final Runnable lookupRunnable = this::lookup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchMode = requireActivity().getIntent().getIntExtra("type", SEARCH_MODE_TAGS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getContentLayoutResId(), container, false);
        RecyclerView list = view.findViewById(getListViewId());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return view;
    }

    /**
     * The search bar goes into the action bar here, once the activity has set its toolbar up.
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the screen returns, and this guard keeps the bar from being
        // inflated a second time; without an action bar searchView stays null and the next onStart
        // tries again.
        if (searchView != null) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Inflated with the action bar's themed context so the field matches the bar's styling.
        View searchBar = LayoutInflater.from(actionBar.getThemedContext()).inflate(getSearchBarLayoutResId(), null);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(searchBar);
        searchView = searchBar.findViewById(getSearchViewId());
        // Opens the field at once instead of showing only the search icon.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(getHintResId(searchMode)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting looks up right away, and replaces any lookup still waiting on the
                // typing delay.
                onQueryChanged(text, 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                onQueryChanged(text, LOOKUP_DELAY_MS);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a lookup still pending so it doesn't run after the fragment is gone.
        handler.removeCallbacks(lookupRunnable);
    }

    public int getSearchMode() {
        return searchMode;
    }

    /**
     * Switches between tags and locations and searches the current text again.
     */
    public void setSearchMode(int searchMode) {
        this.searchMode = searchMode;
        if (searchView != null) {
            searchView.setQueryHint(getString(getHintResId(searchMode)));
        }
        // Searches the current text again with no delay; an empty text only clears the list.
        onQueryChanged(query, 0);
    }

    public boolean hasVisibleResults() {
        return adapter.getItemCount() > 0;
    }

    public final void onQueryChanged(String text, long delayMs) {
        // For example, "  rock " becomes "rock" and null becomes "".
        query = text == null ? "" : text.trim();
        // Cancelling first makes every keystroke restart the wait: typing "r", "ro", "roc" less
        // than 300 ms apart posts a single lookup, for "roc".
        handler.removeCallbacks(lookupRunnable);
        if (TextUtils.isEmpty(query)) {
            adapter.setItems(new ArrayList<>());
            return;
        }
        handler.postDelayed(lookupRunnable, delayMs);
    }

    public final void lookup() {
        // Captured now so the callbacks can compare it with query when the answer arrives.
        final String searched = query;
        SearchCallback callback = new SearchCallback() {
            @Override
            public void onResults(List<SearchItem> results) {
                // Answers for text that has changed since are dropped.
                if (searched.equals(query) && isAdded()) {
                    adapter.setItems(results);
                }
            }

            @Override
            public void onError(String message, Throwable t) {
                if (searched.equals(query) && isAdded()) {
                    onSearchFailed(message, t);
                }
            }
        };
        // Mode 2 searches locations; every other value searches tags.
        if (searchMode == SEARCH_MODE_LOCATIONS) {
            lookupLocations(searched, callback);
        } else {
            lookupTags(searched, callback);
        }
    }

    public final void onItemPicked(SearchItem item) {
        Activity activity = getActivity();
        // Null once the fragment is detached; there is then no activity to return a result to.
        if (activity == null) {
            return;
        }
        Intent result = searchMode == SEARCH_MODE_LOCATIONS ? toLocationIntent(item) : toTagIntent(item);
        // The result is set before finish so the calling screen receives the picked item.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * One row per match, from getItemLayoutResId, whose root is the TextView showing the name.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<SearchItem> items = new ArrayList<>();

        public void setItems(List<SearchItem> items) {
            // The list reference is replaced rather than copied, and every row is redrawn.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutResId(), parent, false);
            // ViewHolder is abstract, so a bare anonymous subclass stands in.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SearchItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.getDisplayName());
            // Set on every bind so a recycled row picks the item it now shows, not the one it was
            // first bound to.
            holder.itemView.setOnClickListener(v -> onItemPicked(item));
        }
    }
}
