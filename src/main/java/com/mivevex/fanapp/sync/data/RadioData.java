/*
 * Wraps the radio section of the bootstrap payload, mapping its bc_weekly key to one set of
 * episode details.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;

import com.google.gson.annotations.SerializedName;

public class RadioData {

    @SerializedName("bc_weekly")
    private RadioEpisodeDetails show;

    @SuppressWarnings("unused")
    private RadioData() {
    }

    public RadioEpisodeDetails getShow() {
        return show;
    }

}
