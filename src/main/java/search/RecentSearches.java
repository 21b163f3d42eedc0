/*
 * Keeps a saved list of up to 30 search results, newest first, and runs remote autocomplete
 * searches one at a time. The list is read from preferences as JSON when the singleton is first
 * created and written back after every change. moveToFront and removeRecent return the same live
 * list that getRecentResults exposes. search cancels any running task, builds the request through
 * FuzzySearchApi on a background thread, marks ownership and wishlist state on the results and
 * passes them to a SearchCallback, while lock guards currentTask.
 */
package search;

import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.fanapp.search.data.SiteSearchResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

import tasks.BackgroundTask;

import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

/**
 * RecentSearches
 * Performs API search and maintains a list of recent search results
 */
public class RecentSearches {

    private final Object lock = new Object();
    private final List<SearchResult> recentResults = new ArrayList<>();
    private BackgroundTask<SiteSearchResponse> currentTask;

    /**
     * The Holder class delays creating the instance, and so its preferences read, until the first
     * getInstance call.
     */
    private static class Holder {
        static final RecentSearches INSTANCE = new RecentSearches();
    }

    public static RecentSearches getInstance() {
        return Holder.INSTANCE;
    }

    private RecentSearches() {
        loadRecent();
    }

    /**
     * Removing first keeps a single copy: in [A, B, C], moving C gives [C, A, B]. A new result
     * goes to the front, and a 31st entry is dropped.
     */
    public List<SearchResult> moveToFront(SearchResult result) {
        recentResults.remove(result);
        recentResults.add(0, result);
        trimRecent();
        saveRecent();

        return recentResults;
    }

    public List<SearchResult> removeRecent(SearchResult result) {
        recentResults.remove(result);
        saveRecent();

        return recentResults;
    }

    public List<SearchResult> getRecentResults() {
        return recentResults;
    }

    private void loadRecent() {
        try {
            String recents = Platform.getPreferences().getString("com.mivevex.Search.recent_results");
            Type type = TypeToken.getParameterized(List.class, SearchResult.class).getType();
            // Gson returns null for a missing preference string, which leaves the list empty; any
            // read or parse error is logged and also leaves the list empty.
            List<SearchResult> results = BCGson.getCustomGson().fromJson(recents, type);
            if (results != null) {
                recentResults.addAll(results);
                // Trimming on load keeps the cap even when the stored JSON holds more than 30
                // entries.
                trimRecent();
            }
        } catch (Exception e) {
            BCLog.dataLog.error(e, "Error loading recent search results.");
        }
    }

    private void saveRecent() {
        Platform.getPreferences().putString("com.mivevex.Search.recent_results",
                BCGson.getCustomGson().toJson(recentResults));
    }

    private void trimRecent() {
        if (recentResults.size() >= 30) {
            // With 35 entries this clears indices 30 to 34 and leaves 30; at exactly 30 the
            // sublist is empty and nothing is removed.
            recentResults.subList(30, recentResults.size()).clear();
        }
    }

    public void cancel() {
        synchronized (lock) {
            if (currentTask != null) {
                // Passing true lets a running background request be interrupted; a cancelled task
                // skips the callback in onPostExecute.
                currentTask.cancel(true);
            }
            currentTask = null;
        }
    }

    /**
     * search
     * Completes autocomplete API call and returns results to {@link SearchCallback}.
     * @param query            search string
     * @param filter           one of {@link SearchFilter}
     * @param callback         handler
     */
    public void search(final String query, final String filter,
                       final SearchCallback callback) {
        // Any earlier search is cancelled first, so only the latest query delivers results.
        cancel();

        currentTask = new BackgroundTask<SiteSearchResponse>() {
            @Override
            public SiteSearchResponse doInBackground() throws MalformedResponseException,
                    NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                GsonRequest<SiteSearchResponse> request =
                        FuzzySearchApi.getInstance().buildAutocompleteRequest(query, filter);
                return request.call();
            }

            @Override
            public void onPostExecute(SiteSearchResponse response) {
                if (!isCancelled()) {
                    if (callback != null) {
                        // A null response means the request produced nothing, and the callback
                        // gets null results along with the task's mThrowable.
                        if (response == null) {
                            callback.onSearchResults(null, mThrowable);
                        } else {
                            // Ownership is worked out against the login state at delivery time,
                            // not when the request was built.
                            markOwnership(query, response.getResults(), Login.getInstance().isLoggedIn());
                            callback.onSearchResults(response.getResults(), mThrowable);
                        }
                    }
                }
                synchronized (lock) {
                    currentTask = null;
                }
            }
        };

        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Match details are computed for every result. Owned and wishlisted are set only for talrevia
     * types, and only when the user is logged in.
     */
    private void markOwnership(String query, List<SearchResult> results, boolean userLoggedIn) {
        for (SearchResult result: results) {
            result.computeMatchDetails(query);
            if (result.isTalreviaType() && userLoggedIn) {
                ModelController model = ModelController.getInstance();
                if (result.getType().equals("a")) {
                    result.setOwned(model.hasCollectionEntry(result.getTralbumkey()));
                } else {
                    // A non-album talrevia counts as owned if either its ID is a collection track
                    // or its talrevia key is a collection entry.
                    result.setOwned(
                            model.hasCollectionTrack(result.getID())
                                    || model.hasCollectionEntry(result.getTralbumkey())
                    );
                }
                result.setWishlisted(ModelController.getInstance().hasWishlistEntry(result.getTralbumkey()));
            }
        }
    }
}
