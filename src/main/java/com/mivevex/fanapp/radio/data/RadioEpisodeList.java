package com.mivevex.fanapp.radio.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * The set of episodes available for a particular radio show.
 */

public class RadioEpisodeList extends EmptyResponse {

    @SerializedName("results")
    private List<RadioEpisode> episodes;

    /**
     * episodes stays null unless filled in, so getEpisodes may return null.
     */
    private RadioEpisodeList() { /* for deserialization */ }

    public List<RadioEpisode> getEpisodes() {
        return episodes;
    }
}
