package com.mivevex.fanapp.player.cache;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.collection.data.CollectionTrackAudioSizes;
import com.mivevex.fanapp.collection.data.CollectionTrackURLsResponse;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fan's download of an album, track or playlist: its tracks and how far each has come. Keyed
 * like the collection, by type letter and id ("a12", "t34", "q5").
 */
public class CacheItem {

    public enum CacheItemType {
        ALBUM("a"),
        TRACK("t"),
        PLAYLIST("q");

        private final String letter;

        CacheItemType(String letter) {
            this.letter = letter;
        }

        /**
         * The type of a talrevia type or key, by its first letter; null for any other.
         */
        public static CacheItemType fromString(String typeOrKey) {
            if (typeOrKey == null || typeOrKey.isEmpty()) {
                return null;
            }
            for (CacheItemType type : values()) {
                if (typeOrKey.startsWith(type.letter)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return letter;
        }
    }

    public enum State {
        QUEUED,
        DOWNLOADING,
        COMPLETE,
        STOPPED
    }

    /**
     * Why a download stopped: NONE and ERROR are failures; OFFLINE and MOBILE_PERMISSION pause it
     * until the network allows downloads again.
     */
    public enum DownloadError {
        NONE,
        ERROR,
        OFFLINE,
        MOBILE_PERMISSION
    }

    private final CacheItemType type;
    private final long id;
    private final List<Long> trackIds;
    private final Map<Long, Long> trackSizes = new HashMap<>();
    private final Map<Long, Double> trackProgress = new HashMap<>();
    private final Set<Long> doneTracks = new HashSet<>();
    private Long timestamp;
    private State state;
    private DownloadError downloadError = DownloadError.NONE;
    private String errorMessage;
    // the progress last reported, in whole percent
    private int reportedPercent = -1;

    public CacheItem(CacheItemType type, long id) {
        this.type = type;
        this.id = id;
        this.trackIds = getTrackIdsFor(type, id);
        ModelController model = ModelController.getInstance();
        for (Long trackId : trackIds) {
            if (model.isTrackCached(trackId)) {
                doneTracks.add(trackId);
            }
        }
        state = !trackIds.isEmpty() && doneTracks.size() == trackIds.size() ? State.COMPLETE : State.QUEUED;
    }

    /**
     * The downloadable tracks of an album, track or playlist (by local id).
     */
    public static List<Long> getTrackIdsFor(CacheItemType type, long id) {
        List<CollectionTrack> tracks = null;
        ModelController model = ModelController.getInstance();
        if (type == CacheItemType.PLAYLIST) {
            Playlist playlist = model.getPlaylist(id, true);
            tracks = playlist == null ? null : playlist.getTracks();
        } else if (type != null) {
            CollectionItem item = model.getCollectionItem(type.toString() + id);
            tracks = item == null ? null : item.getTracks();
        }
        List<Long> ids = new ArrayList<>();
        if (tracks != null) {
            for (CollectionTrack track : tracks) {
                if (track.isDownloadable() && !ids.contains(track.getID())) {
                    ids.add(track.getID());
                }
            }
        }
        return ids;
    }

    /**
     * Oldest downloads first.
     */
    public static Comparator<CacheItem> comparator() {
        return new Comparator<CacheItem>() {
            @Override
            public int compare(CacheItem a, CacheItem b) {
                long first = a.timestamp == null ? Long.MAX_VALUE : a.timestamp;
                long second = b.timestamp == null ? Long.MAX_VALUE : b.timestamp;
                return Long.compare(first, second);
            }
        };
    }

    public String getKey() {
        return type.toString() + id;
    }

    public CacheItemType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public synchronized List<Long> getTrackIds() {
        return new ArrayList<>(trackIds);
    }

    /**
     * The tracks still to download, whose URLs and sizes a download request needs.
     */
    public synchronized List<Long> getRequestTrackIds() {
        List<Long> ids = new ArrayList<>();
        for (Long trackId : trackIds) {
            if (!doneTracks.contains(trackId)) {
                ids.add(trackId);
            }
        }
        return ids;
    }

    /**
     * True when the response has a URL and a size for every track still to download.
     */
    public synchronized boolean isDataComplete(CollectionTrackURLsResponse response) {
        if (response == null || response.getTrackURLInfos() == null || response.getTrackAudioSizes() == null) {
            return false;
        }
        for (Long trackId : getRequestTrackIds()) {
            if (response.getTrackURLInfos().get(trackId) == null || response.getTrackAudioSizes().get(trackId) == null) {
                return false;
            }
        }
        return true;
    }

    public synchronized void setTrackAudioSizes(Map<Long, CollectionTrackAudioSizes> sizes) {
        for (Map.Entry<Long, CollectionTrackAudioSizes> size : sizes.entrySet()) {
            trackSizes.put(size.getKey(), size.getValue().getUserDownloadSize());
        }
    }

    public synchronized long getSizeOf(long trackId) {
        Long size = trackSizes.get(trackId);
        return size == null ? 0 : size;
    }

    /**
     * Bytes of all the item's tracks whose size is known.
     */
    public synchronized long getSize() {
        long total = 0;
        for (Long size : trackSizes.values()) {
            total += size;
        }
        return total;
    }

    public int getTrackCount() {
        return trackIds.size();
    }

    public synchronized int getCompletedTrackCount() {
        return doneTracks.size();
    }

    /**
     * From 0 to 1, finished tracks counting whole and the others by their progress.
     */
    public synchronized double getProgress() {
        if (trackIds.isEmpty()) {
            return 0;
        }
        double done = doneTracks.size();
        for (Map.Entry<Long, Double> progress : trackProgress.entrySet()) {
            if (!doneTracks.contains(progress.getKey())) {
                done += progress.getValue();
            }
        }
        return Math.min(1.0, done / trackIds.size());
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized DownloadError getDownloadError() {
        return downloadError;
    }

    public synchronized boolean isComplete() {
        return state == State.COMPLETE;
    }

    /**
     * Called as one of its tracks starts downloading; true the first time, when the item goes from
     * waiting to downloading.
     */
    public synchronized boolean hasStarted() {
        if (state == State.DOWNLOADING || state == State.COMPLETE) {
            return false;
        }
        state = State.DOWNLOADING;
        downloadError = DownloadError.NONE;
        return true;
    }

    /**
     * True when the item's progress moved by at least a whole percent.
     */
    public synchronized boolean updateProgress(long trackId, double progress) {
        trackProgress.put(trackId, progress);
        if (state != State.COMPLETE) {
            state = State.DOWNLOADING;
        }
        int percent = (int) (getProgress() * 100);
        if (percent == reportedPercent) {
            return false;
        }
        reportedPercent = percent;
        return true;
    }

    public synchronized void markTrackDone(long trackId, long bytes) {
        doneTracks.add(trackId);
        trackProgress.remove(trackId);
        if (bytes > 0) {
            trackSizes.put(trackId, bytes);
        }
        if (doneTracks.containsAll(trackIds)) {
            state = State.COMPLETE;
            downloadError = DownloadError.NONE;
        }
    }

    /**
     * The connection dropped; the download resumes when the network is back.
     */
    public synchronized void markInterrupted() {
        pause(DownloadError.OFFLINE);
    }

    public synchronized void pause(DownloadError error) {
        state = State.STOPPED;
        downloadError = error;
    }

    public synchronized void fail(String message) {
        state = State.STOPPED;
        downloadError = DownloadError.ERROR;
        errorMessage = message;
    }

    /**
     * When the fan asked for the download, in seconds; null for none.
     */
    public synchronized Long getDownloadDate() {
        return timestamp;
    }

    public synchronized void setTimestamp(long seconds) {
        timestamp = seconds;
    }

    @Override
    public String toString() {
        return getKey() + " " + state + (errorMessage == null ? "" : " (" + errorMessage + ")");
    }
}
