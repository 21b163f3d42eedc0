/*
 * Gson body for a page of discover results: a spec ID, the args echoed back and the items.
 * getResults() bundles them into a DiscoverResults stamped with the current time.
 */
package com.mivevex.fanapp.discover.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

import com.google.gson.annotations.SerializedName;

public class DiscoverResultsResponse extends EmptyResponse
{
  public static int MAX_RESULTS = 1500;

  public static int COMPLETE_LIMIT = 10;

  @SerializedName("args")
  private DiscoverArgs args;

  @SerializedName("spec_id")
  private long id;

  private List<DiscoverItem> items;

  public static int RESULTS_PER_PAGE = 48;

  // timestamp is in seconds
  public DiscoverResults getResults()
  {
    // Integer division truncates to whole seconds, so 12345 ms becomes 12.
    return new DiscoverResults(this.id, this.args, this.items, System.currentTimeMillis() / 1000);
  }
}
