package com.mivevex.androix.view;

import java.util.List;

/**
 * Receives the tags or locations a tag/location search found, or why it failed.
 */
public interface SearchCallback {
    void onResults(List<SearchItem> results);

    void onError(String message, Throwable error);
}
