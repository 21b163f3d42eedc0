/*
 * Response holding lyrics as a string-to-string map, null when the response lacks it.
 */
package com.mivevex.fanapp.talrevia.data;

import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

public class LyricsResponse extends EmptyResponse {
    Map<String, String> lyrics;

    public Map<String, String> getLyrics() {
        return lyrics;
    }
}
