/*
 * Holds one track's band, album, label, tag and streaming data, filled either field by field
 * through the no-arg constructor, where Gson maps the SerializedName keys, or by the JSONObject
 * constructor. That constructor throws JSONException when band_name, album_title, title or
 * track_id is missing and fills the other fields with defaults. The getters that take a
 * currentBandId never read it; each returns its stored field.
 */
package com.mivevex.androix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerTrackInfo implements Serializable {

    public long artId;
    public long bandId;
    public String bandName;
    public long encodingsId;
    @SerializedName("streaming_url")
    public HashMap<String, String> streamingUrls;
    public long trackId;
    public String title;
    public int trackNum;
    public float duration;   // in seconds
    public String lyrics;
    public Tag[] tags;
    public boolean isStreamable;

    @SerializedName("label")
    public String labelName;
    public long labelId;

    public Long albumId;
    public String albumTitle;

    public boolean hasLyrics;

    public ServerTrackInfo() {

    }

    public ServerTrackInfo(final JSONObject inJSON) throws JSONException {
        // A missing track_num defaults to 1.
        trackNum = inJSON.optInt("track_num", 1);

        // name of the band for this track
        bandName = inJSON.getString("band_name");

        encodingsId = inJSON.optLong("encodings_id");

        albumTitle = inJSON.getString("album_title");

        // optDouble yields NaN when duration is absent; getDuration then returns 0, since casting
        // NaN to int gives 0.
        duration = (float)inJSON.optDouble("duration");

        //track params
        title = inJSON.getString("title");
        trackId = inJSON.getLong("track_id");
        artId = inJSON.optLong("art_id");

        // optLong gives 0 when album_id is missing, so this constructor leaves albumId as a boxed
        // 0 rather than null.
        albumId = inJSON.optLong("album_id");
        hasLyrics = inJSON.optBoolean("has_lyrics", false);

        // -1 marks a missing band_id, so a track without one, or with a band_id of exactly -1,
        // fails with a RuntimeException once the label fields are read.
        bandId = inJSON.optLong("band_id", -1);
        // Both a missing key and a JSON null give a null labelName.
        labelName = inJSON.isNull("label") ? null : inJSON.optString("label");
        labelId = inJSON.optLong("label_id", 0);
        if (bandId == -1) {
            throw new RuntimeException("invalid band_id, or not provided");
        }

        this.lyrics = null;

        isStreamable = inJSON.optBoolean("is_streamable", false);

        // Never null after this constructor; stays empty when streaming_url is absent or not an
        // object.
        streamingUrls = new HashMap<String, String>();
        JSONObject su = inJSON.optJSONObject("streaming_url");
        if (su != null) {
            Iterator<String> urlKeys = su.keys();
            while (urlKeys.hasNext()) {
                String urlKey = urlKeys.next();
                streamingUrls.put(urlKey, su.getString(urlKey));
            }
        }

        //tags!
        if (inJSON.has("tags")) {
            final JSONArray tagArr = inJSON.getJSONArray("tags");
            tags = new Tag[tagArr.length()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = new Tag(tagArr.getJSONObject(i));
            }
        }
        else {
            // Missing tags give an empty array, so this constructor never leaves tags null.
            tags = new Tag[0];
        }
    }

    public String getTrackArtistName(long currentBandId) {
        return bandName;
    }

    public String getAlbumName(long currentBandId) {
        // A null or non-positive albumId counts as no album: albumId 0 returns null even if
        // albumTitle is set.
        return albumId != null && albumId > 0 ? albumTitle : null;
    }

    public Long getAlbumId(long currentBandId) {
        return albumId;
    }

    public long getId(long currentBandId) {
        return trackId;
    }

    public String getTitle(long currentBandId) {
        return title;
    }

    public long getArtId(long currentBandId) {
        return artId;
    }

    public String getArtist(long currentBandId) {
        return bandName;
    }

    public long getBandId(long currentBandId) {
        return bandId;
    }

    // in millis
    public int getDuration() {
        // Seconds to milliseconds, truncated: 215.5 becomes 215500 and 0.0004 becomes 0.
        return (int)(1000 * duration);
    }

    public String getURL(boolean musicServiceOnly) {
        // musicServiceOnly is not read; returns the mp3-128 entry, or null when that key is
        // absent.
        return streamingUrls.get("mp3-128");
    }

}
