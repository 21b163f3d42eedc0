package com.mivevex.fanapp.discover.data;

import java.util.List;

/**
 * One spec's discover results as a DiscoverResultsResponse carries them.
 */
public class DiscoverResults {
  public final long id;
  public final DiscoverArgs args;
  public final List<DiscoverItem> items;
  // seconds
  public final long fetchTime;

  public DiscoverResults(long id, DiscoverArgs args, List<DiscoverItem> items, long fetchTime) {
    this.id = id;
    this.args = args;
    this.items = items;
    this.fetchTime = fetchTime;
  }
}
