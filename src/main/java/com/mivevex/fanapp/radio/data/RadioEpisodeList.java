package com.mivevex.fanapp.radio.data;

import di.c_2;

import java.util.List;

import pa.EmptyResponse;

/**
 * The set of episodes available for a particular radio show.
 */

public class RadioEpisodeList extends EmptyResponse {

    @c_2("results")
    private List<RadioEpisode> episodes;

    /**
     * episodes stays null unless filled in, so getEpisodes may return null.
     */
    private RadioEpisodeList() { /* for deserialization */ }

    public List<RadioEpisode> getEpisodes() {
        return episodes;
    }
}
