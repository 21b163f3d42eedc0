/*
 * Holds two stream URLs for one track, read from the JSON keys mp3-128 and mp3-v0, and picks one
 * by quality.
 */
package com.mivevex.fanapp.talrevia.data;

import com.google.gson.annotations.SerializedName;

import util.StringUtils;

public class StreamingUrls {
    @SerializedName("mp3-128")
    private String mMp3128;
    @SerializedName("mp3-v0")
    private String mMp3V0;

    public StreamingUrls() {}

    /**
     * The copy constructor and copy() give the same result: both fields are copied from the
     * source, which must be non-null.
     */
    public StreamingUrls(StreamingUrls mu) {
        mMp3128 = mu.mMp3128;
        mMp3V0 = mu.mMp3V0;
    }

    public StreamingUrls(String mp3128, String mp3V0) {
        mMp3128 = mp3128;
        mMp3V0 = mp3V0;
    }

    public static StreamingUrls copy(StreamingUrls mu) {
        StreamingUrls newMu = new StreamingUrls();
        newMu.mMp3128 = mu.mMp3128;
        newMu.mMp3V0 = mu.mMp3V0;
        return newMu;
    }

    /** Returns the V0 url when high quality is asked for and present, else the 128 url. */
    public String getUrl(boolean highQuality) {
        if (highQuality && !StringUtils.isEmpty(mMp3V0)) {
            return mMp3V0;
        }
        // May return null when the 128 URL is unset.
        return mMp3128;
    }
}
