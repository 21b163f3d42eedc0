/*
 * Pairs a track's standard and high-quality audio URLs, read by Gson from audio_url and
 * hq_audio_url or built directly through the public constructor.
 */
package com.mivevex.fanapp.collection.data;

import com.google.gson.annotations.SerializedName;

import util.StringUtils;

public class CollectionTrackURLInfo
{
    @SerializedName("audio_url")
    private String audioURL;

    @SerializedName("hq_audio_url")
    private String hqAudioURL;

    private CollectionTrackURLInfo(){}

    public CollectionTrackURLInfo(String audioURL, String hqUrl)
    {
        this.audioURL = audioURL;
        this.hqAudioURL = hqUrl;
    }

    public String getAudioURL()
    {
        return audioURL;
    }

    public String getHqAudioURL()
    {
        return hqAudioURL;
    }

    /**
     * Tests with StringUtils.isEmpty rather than a bare null check, unlike how CollectionTrack
     * falls back from its HQ URL.
     */
    public boolean hasHQAudioURL()
    {
        return !StringUtils.isEmpty(hqAudioURL);
    }
}
