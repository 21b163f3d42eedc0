/*
 * Response body carrying the list of search hits; results stays null if the payload omits it.
 */
package com.mivevex.fanapp.search.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class SiteSearchResponse extends EmptyResponse {
	private List<SearchResult> results;

	private SiteSearchResponse() { }

	public List<SearchResult> getResults() {
		return results;
	}
}
