package com.mivevex.fanapp.model;

/**
 * Where playback stopped within an album, playlist, track or radio show: the track and the
 * position in it, in seconds.
 */
public class ContextResume {
    private final long trackId;
    private final float position;

    public ContextResume(long trackId, float position) {
        this.trackId = trackId;
        this.position = position;
    }

    public long getTrackId() {
        return trackId;
    }

    public float getPosition() {
        return position;
    }
}
