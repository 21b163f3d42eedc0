/*
 * Runs fuzzy searches over data the user already holds on the device, not over the network. Each
 * search gathers candidate SearchResult objects from ModelController on a background thread and
 * scores them against the query through FuzzyMatcher with LocalSearchMatcher. mergeResults then
 * folds duplicates together and orders them, and the list goes to a SearchCallback. Each search
 * first calls cancel, so a new search replaces the previous one, and lock guards currentTask.
 */
package search;

import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.search.data.SearchFacet;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.fanapp.wishlist.data.WishlistEntry;
import com.mivevex.shared.util.AsyncTask;

import fuzzy.FuzzyMatch;
import fuzzy.FuzzyMatcher;
import fuzzy.FuzzyMatchCallbacks;

import tasks.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SearchManager2
 * Performs fuzzy search on the local collection.
 */
public class SearchManager2 {

    private final Object lock = new Object();
    /**
     * Holds the task started by the latest search or searchAboveScore call; it is reset to null on
     * cancel and when a task finishes.
     */
    private BackgroundTask<List<SearchResult>> currentTask;

    private static class Holder {
        static final SearchManager2 INSTANCE = new SearchManager2();
    }

    public static SearchManager2 getInstance() {
        return Holder.INSTANCE;
    }

    private SearchManager2() {
    }

    public void cancel() {
        synchronized (lock) {
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            currentTask = null;
        }
    }

    /*
    * LocalSearchMatcher
    * Implementation of {@link FuzzyMatchCallbacks} for search results.
    * Handles fuzzy match scoring.
    */
    private static class LocalSearchMatcher implements FuzzyMatchCallbacks<SearchResult, SearchFacet> {

        /**
         * Lowercases with a fixed English locale so that matching does not depend on the device
         * locale, for example the Turkish dotted i.
         */
        @Override
        public String normalize(String text) {
            return text == null ? null: text.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public String compact(String text) {
            // Lowercases and then strips all whitespace, so "My Album" becomes "myalbum" before
            // scoring.
            return text == null ? null: normalize(text).replaceAll("\\s", "");
        }

        @Override
        public List<Integer> matchIndices(String match, SearchResult result, SearchFacet facet) {
            // Indices are worked out on the lowercased facet text with its spaces kept, unlike the
            // compacted text used for scoring.
            return FuzzyMatcher.findMatchIndices(normalize(match), normalize(facet.getText()));
        }

        @Override
        public List<FuzzyMatch<SearchResult,SearchFacet>> findMatches(String query, SearchResult result) {
            List<FuzzyMatch<SearchResult,SearchFacet>> matches = new ArrayList<>(2);
            for (SearchFacet facet: result.getSearchFacets()) {
                // A null score means this facet did not match the query.
                Integer score = FuzzyMatcher.computeScore(query, compact(facet.getText()), 5000);
                if (score != null) {
                    // The result keeps the raw score of its last matching facet, and
                    // searchAboveScore later filters on that value.
                    result.setScore(score);
                    // The match score is the raw score times the facet bonus, cut to an int: a raw
                    // 200 with bonus 1.5 gives 300. Each matching facet adds its own match, so one
                    // result can appear several times.
                    matches.add(new FuzzyMatch<>((int) (score * facet.getBonus()), result, facet));
                }
            }

            return matches;
        }
    }

    private List<SearchResult> findLocalResults(final String filter) {
        List<SearchResult> collection = new ArrayList<>();
        ModelController model = ModelController.getInstance();

        SearchFilter searchFilter = SearchFilter.fromValue(filter);
        // A null SearchFilter selects every source: collection entries, tracks, bands, playlists
        // and the wishlist.
        if (searchFilter == null) {
            // store collection entries and tracks
            for (CollectionEntry entry : model.getCollectionEntries().values()) {
                collection.add(new SearchResult(entry));
            }
            for (CollectionEntry track : model.loadCollectionTracks(true).values()) {
                collection.add(new SearchResult(track));
            }
        } else {
            // Each filter value picks a single source: downloaded entries, albums or tracks here,
            // and bands, playlists or the wishlist below. A filter that matches none of these
            // branches gives an empty list.
            if (searchFilter == SearchFilter.DOWNLOAD) {
                for (CollectionEntry entry : model.getDownloadedCollectionEntries()) {
                    collection.add(new SearchResult(entry));
                }
            }
            if (searchFilter == SearchFilter.ALBUM) {
                for (CollectionEntry entry : model.getCollectionEntries().values()) {
                    // Only entries whose talrevia type is "a" count for ALBUM; all other types are
                    // skipped.
                    if (entry.getTalreviaType().equals("a")) {
                        collection.add(new SearchResult(entry));
                    }
                }
            }
            if (searchFilter == SearchFilter.TRACK) {
                for (CollectionEntry entry : model.loadCollectionTracks(false).values()) {
                    collection.add(new SearchResult(entry));
                }
            }
        }
        if (searchFilter == null || searchFilter == SearchFilter.BAND) {
            // store bands
            for (ModelController.CollectionBand entry : model.getCollectionBands().values()) {
                collection.add(new SearchResult(entry));
            }
        }
        if (searchFilter == null || searchFilter == SearchFilter.PLAYLIST) {
            // store playlists
            for (PlaylistEntry playlistEntry : model.getPlaylistEntries().values()) {
                collection.add(new SearchResult(playlistEntry));
            }
        }
        if (searchFilter == null || searchFilter == SearchFilter.WISHLIST) {
            // store wishlist
            for (WishlistEntry wishlistEntry : model.getWishlistEntries().values()) {
                collection.add(new SearchResult(wishlistEntry));
            }
        }

        return collection;
    }

    /**
     * Unlike findLocalResults with no filter, this gathers only collection entries and tracks,
     * leaving out bands, playlists and the wishlist.
     */
    private List<SearchResult> allLocalResults() {
        List<SearchResult> collection = new ArrayList<>();
        ModelController model = ModelController.getInstance();

        for (CollectionEntry entry : model.getCollectionEntries().values()) {
            collection.add(new SearchResult(entry));
        }
        for (CollectionEntry entry : model.loadCollectionTracks(true).values()) {
            collection.add(new SearchResult(entry));
        }

        return collection;
    }

    /**
     * Search
     * Begins a fuzzy search locally, then passes results to {@link SearchCallback}
     * @param filter               one of {@link SearchFilter}, or {@code null} for all
     * @param callback             handler
     */
    public void search(final String query, final String filter, final SearchCallback callback) {
        cancel();

        currentTask = new BackgroundTask<List<SearchResult>>() {
            @Override
            public List<SearchResult> doInBackground() {
                // Gathering, scoring and merging all run inside doInBackground, off the thread
                // that later receives onPostExecute.
                List<SearchResult> collection = findLocalResults(filter);
                List<FuzzyMatch<SearchResult,SearchFacet>> fuzzyMatches =
                        FuzzyMatcher.search(query, collection, 100, new LocalSearchMatcher());
                return mergeResults(fuzzyMatches);
            }

            @Override
            public void onPostExecute(List<SearchResult> results) {
                // A cancelled task delivers nothing, and a task that was not cancelled passes
                // along its mThrowable with the results.
                if (!isCancelled()) {
                    if (callback != null) {
                        callback.onSearchResults(results, mThrowable);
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
     * @param minimumScore         search results must score above this to appear
     */
    public void searchAboveScore(final String query, final int minimumScore, final SearchCallback callback) {
        cancel();

        currentTask = new BackgroundTask<List<SearchResult>>() {
            @Override
            public List<SearchResult> doInBackground() {
                // The candidates are always collection entries and tracks only, since this method
                // takes no filter.
                List<SearchResult> collection = allLocalResults();
                List<FuzzyMatch<SearchResult,SearchFacet>> fuzzyMatches =
                        FuzzyMatcher.search(query, collection, 100, new LocalSearchMatcher());
                return mergeResults(fuzzyMatches);
            }

            @Override
            public void onPostExecute(List<SearchResult> results) {
                if (!isCancelled()) {
                    if (callback != null) {
                        List<SearchResult> filteredResults = new ArrayList<>();
                        for (SearchResult result: results) {
                            // Compares against the raw facet score stored by findMatches, not the
                            // bonus-weighted match score, and the test is strict: with
                            // minimumScore 50, a result scoring exactly 50 is dropped.
                            if (result.getScore() > minimumScore) {
                                filteredResults.add(result);
                            }
                        }
                        callback.onSearchResults(filteredResults, mThrowable);
                    }
                }
                synchronized (lock) {
                    currentTask = null;
                }
            }
        };

        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Merge de-dups incoming matches by type and id.
    private List<SearchResult> mergeResults(List<FuzzyMatch<SearchResult,SearchFacet>> fuzzyMatches) {
        List<SearchResult> mergedResults = new ArrayList<>(fuzzyMatches.size());
        // Empty input returns the empty list at once, without building the map.
        if (fuzzyMatches.isEmpty()) {
            return mergedResults;
        }

        Map<String, FuzzyMatch<SearchResult,SearchFacet>> resultsMap = new HashMap<>(fuzzyMatches.size());
        for (FuzzyMatch<SearchResult,SearchFacet> match: fuzzyMatches) {
            // keep the lower scoring match; bands always replace the stored match
            String key = match.result.getType() + ":" + match.result.getID();
            FuzzyMatch<SearchResult,SearchFacet> storedMatch = resultsMap.get(key);
            if (storedMatch == null || match.score < storedMatch.score
                    || match.result.getType().equals("b")) {
                resultsMap.put(key, match);
            }
        }

        List<FuzzyMatch<SearchResult,SearchFacet>> sortedResultsMap = new ArrayList<>(resultsMap.values());
        // The order comes from FuzzyMatch's own compareTo.
        Collections.sort(sortedResultsMap);

        for (FuzzyMatch<SearchResult,SearchFacet> match: sortedResultsMap) {
            // Each kept result takes the match part and details of the facet that won, so the
            // highlight shown belongs to the kept score.
            match.result.setMatchPart(match.facet.getMatchPart());
            match.result.setMatchDetails(match.details);
            mergedResults.add(match.result);
        }

        return mergedResults;
    }
}
