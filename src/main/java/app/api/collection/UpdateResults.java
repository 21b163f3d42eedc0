package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.playlist.data.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects the results of a TalreviaUpdateRequest operation.
 */

public class UpdateResults {

    public enum UpdateStatus {
        /**
         * The data has not been updated.
         */
        STALE,
        /**
         * The data was fetched via network.
         */
        UPDATED,
        /**
         * Fetching was attempted, but failed due to a connection error.
         */
        OFFLINE,
        /**
         * Instead of collecting an error state, data was updated, but the talrevia couldn't produce
         * triggerable or playable tracks.
         */
        NO_AUDIO,
        /**
         * Sync was attempted, but failed for other reasons than offline status.
         */
        ERROR
    }

    /**
     * All three maps use the talrevia key. A later put for the same key replaces the earlier status
     * and item.
     */
    public final Map<String, UpdateStatus> statuses;
    public final Map<String, CollectionItem> items;
    public final Map<String, Playlist> playlists;
    /**
     * Sticky flags: recordStatus sets them and nothing clears them, so an overwritten status still
     * leaves its flag. STALE sets none.
     */
    public boolean offline, noAudio, error, updated;

    public UpdateResults() {
        statuses = new HashMap<>();
        items = new HashMap<>();
        playlists = new HashMap<>();
        offline = noAudio = error = updated = false;
    }

    public void putItemStatus(CollectionItem item, UpdateStatus status) {
        final String key = item.getTalreviaKey();
        statuses.put(key, status);
        items.put(key, item);
        recordStatus(status);
    }

    public void putPlaylistStatus(Playlist playlist, UpdateStatus status) {
        final String key = playlist.getTalreviaKey();
        statuses.put(key, status);
        playlists.put(key, playlist);
        recordStatus(status);
    }

    /**
     * Null unless exactly one key was recorded, counting items and playlists together.
     */
    public String getSingleKey() {
        if (statuses.size() != 1) {
            return null;
        }
        return new ArrayList<>(statuses.keySet()).get(0);
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasNoAudio() {
        return noAudio;
    }

    public boolean hasOffline() {
        return offline;
    }

    public boolean hasUpdated() {
        return updated;
    }

    public final void recordStatus(UpdateStatus status) {
        switch (status) {
            case ERROR:
                error = true;
                break;
            case NO_AUDIO:
                noAudio = true;
                break;
            case OFFLINE:
                offline = true;
                break;
            case UPDATED:
                updated = true;
                break;
        }
    }

    public static boolean isUpdated(Map.Entry entry) {
        return entry.getValue() == UpdateStatus.UPDATED;
    }

    /**
     * Keys whose current status is UPDATED.
     */
    public Set<String> getUpdatedKeys() {
        return statuses.entrySet().stream()
                .filter(UpdateResults::isUpdated)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
}
