/*
 * Receives the result list from a finished search task, or null results together with the failure.
 */
package search;

import com.mivevex.fanapp.search.data.SearchResult;

import java.util.List;

public interface SearchCallback {
    void onSearchResults(List<SearchResult> results, Throwable throwable);
}
