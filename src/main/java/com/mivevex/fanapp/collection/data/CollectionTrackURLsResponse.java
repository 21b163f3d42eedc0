/*
 * Response keyed by track ID that maps each track to its audio URLs and to its audio sizes. Either
 * map stays null when its JSON key is absent, since nothing initializes them.
 */
package com.mivevex.fanapp.collection.data;

import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

public class CollectionTrackURLsResponse extends EmptyResponse
{
    @SerializedName("track_url_infos")
    private Map<Long,CollectionTrackURLInfo> trackURLInfos;
    @SerializedName("track_audio_sizes")
    private Map<Long,CollectionTrackAudioSizes> trackAudioSizes;
    private CollectionTrackURLsResponse(){}

    public Map<Long,CollectionTrackURLInfo> getTrackURLInfos()
    {
        return this.trackURLInfos;
    }
    public Map<Long, CollectionTrackAudioSizes> getTrackAudioSizes() {return this.trackAudioSizes;}
}
