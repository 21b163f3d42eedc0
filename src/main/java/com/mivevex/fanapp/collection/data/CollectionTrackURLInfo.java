package com.mivevex.fanapp.collection.data;

import json.JsonKey;

import util.StringUtils;

public class CollectionTrackURLInfo
{
    @JsonKey("audio_url")
    private String audioURL;

    @JsonKey("hq_audio_url")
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
     * An empty string counts as no HQ URL here, whereas CollectionTrack.getHqAudioURL only treats
     * null as missing.
     */
    public boolean hasHQAudioURL()
    {
        return !StringUtils.isNullOrEmpty(hqAudioURL);
    }
}
