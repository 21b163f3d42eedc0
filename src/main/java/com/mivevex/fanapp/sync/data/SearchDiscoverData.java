package com.mivevex.fanapp.sync.data;

/**
 * The bootstrap's "search_discover_data" block. The app reads none of its fields, so none are
 * mapped.
 */
public class SearchDiscoverData {
}
