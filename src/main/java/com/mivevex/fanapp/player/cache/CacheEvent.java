/*
 * Immutable notice about the cached audio of one or more tracks, built only through the static
 * factories because the constructor is private. The single-track factories wrap the id in a
 * singleton list, tracksPurged wraps the caller's list in an unmodifiable view, and cleared
 * carries an empty list, so a constructed event always has a non-null track list. Byte counts stay
 * zero except for PROGRESS and CACHED events, and only ERROR carries a message.
 */
package com.mivevex.fanapp.player.cache;

import java.util.Collections;
import java.util.List;

/**
 * What happened to the audio of tracks in the AudioCache; posted on its notifier.
 */
public class CacheEvent {

    public enum Type {
        STARTED,
        PROGRESS,
        CACHED,
        ERROR,
        PURGED,
        // the whole cache was cleared
        RESET
    }

    private final Type type;
    private final List<Long> trackIds;
    private final long bytesDone;
    private final long bytesTotal;
    private final String message;

    private CacheEvent(Type type, List<Long> trackIds, long bytesDone, long bytesTotal, String message) {
        this.type = type;
        this.trackIds = trackIds;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.message = message;
    }

    public static CacheEvent downloadStarted(long trackId) {
        return new CacheEvent(Type.STARTED, Collections.singletonList(trackId), 0, 0, null);
    }

    public static CacheEvent downloadProgress(long trackId, long bytesDone, long bytesTotal) {
        return new CacheEvent(Type.PROGRESS, Collections.singletonList(trackId), bytesDone, bytesTotal, null);
    }

    /**
     * Sets bytesDone equal to bytesTotal, so a listener dividing done by total reads 1.0 for any
     * nonzero total.
     */
    public static CacheEvent downloadCompleted(long trackId, long bytesTotal) {
        return new CacheEvent(Type.CACHED, Collections.singletonList(trackId), bytesTotal, bytesTotal, null);
    }

    public static CacheEvent downloadError(long trackId, String message) {
        return new CacheEvent(Type.ERROR, Collections.singletonList(trackId), 0, 0, message);
    }

    public static CacheEvent tracksPurged(List<Long> trackIds) {
        // The unmodifiable view still reflects any later change the caller makes to the passed
        // list.
        return new CacheEvent(Type.PURGED, Collections.unmodifiableList(trackIds), 0, 0, null);
    }

    public static CacheEvent cleared() {
        return new CacheEvent(Type.RESET, Collections.<Long>emptyList(), 0, 0, null);
    }

    public Type getType() {
        return type;
    }

    /**
     * The first (for single-track events the only) track.
     */
    public long getTrackId() {
        // Returns 0 for a RESET event or an empty purge list instead of throwing.
        return trackIds.isEmpty() ? 0 : trackIds.get(0);
    }

    public List<Long> getTrackIds() {
        return trackIds;
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public long getBytesTotal() {
        return bytesTotal;
    }

    public String getMessage() {
        return message;
    }
}
