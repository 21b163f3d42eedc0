/*
 * Gson-filled byte counts for a track's standard and high-quality audio, from which one download
 * size is chosen.
 */
package com.mivevex.fanapp.collection.data;

import com.google.gson.annotations.SerializedName;

public class CollectionTrackAudioSizes {

    @SerializedName("audio_size")
    private Long audioSize;
    @SerializedName("hq_audio_size")
    private Long hqAudioSize;

    private CollectionTrackAudioSizes(){}

    public Long getAudioSize() {
        return audioSize;
    }

    public Long getHqAudioSize() {
        return hqAudioSize;
    }

    /**
     * Prefers the HQ size but skips it when it is null or 0. For example, hq 0 and audio 5000 give
     * 5000; both null give 0.
     */
    public long getUserDownloadSize() {
        if (hqAudioSize != null && hqAudioSize != 0) {
            return hqAudioSize;
        } else if (audioSize != null) {
            return audioSize;
        }
        return 0;
    }
}
