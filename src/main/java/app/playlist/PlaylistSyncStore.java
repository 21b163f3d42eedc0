/*
 * Keeps the playlist sync state in platform preferences: the newest item token, the oldest token
 * reached by full-sync paging, and the last sync date. Each getter and setter reads or writes the
 * preferences directly, with no cached fields, and logs the value.
 */
package app.playlist;

import app.connectivity.ConnectionManager;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

public class PlaylistSyncStore {

    private static final String PREFS_PREFIX = "com.mivevex.PlaylistSync.";

    private static final String PREF_NEWEST_PLAYLIST_TOKEN = "ModelController.latest_playlist_token";
    private static final String PREF_OLDEST_PLAYLIST_TOKEN = PREFS_PREFIX + "oldest_playlist_token";
    private static final String PREF_SYNC_DATE = PREFS_PREFIX + "last_sync_date";

    private final BCLog log = BCLog.dataLog;

    /**
     * Both tokens are written as null as well. The controller calls this when a full sync clears
     * data and from resetSyncState.
     */
    public void reset() {
        // Puts the sync date back to ConnectionManager.DEFAULT_SYNC_DATE.
        setSyncDate(ConnectionManager.DEFAULT_SYNC_DATE);
        setNewestItemToken(null);
        setOldestItemToken(null);
    }

    public String getNewestItemToken() {
        log.debug("PlaylistSyncStore: retrieveNewestItemToken:", Platform.getPreferences().getString(PREF_NEWEST_PLAYLIST_TOKEN));
        return Platform.getPreferences().getString(PREF_NEWEST_PLAYLIST_TOKEN);
    }

    public String getOldestItemToken() {
        log.debug("PlaylistSyncStore: retrieveOldestItemToken:", Platform.getPreferences().getString(PREF_OLDEST_PLAYLIST_TOKEN));
        return Platform.getPreferences().getString(PREF_OLDEST_PLAYLIST_TOKEN);
    }

    public void setNewestItemToken(String token) {
        log.debug("PlaylistSyncStore: storeNewestItemToken:", token);
        Platform.getPreferences().putString(PREF_NEWEST_PLAYLIST_TOKEN, token);
    }

    public void setOldestItemToken(String token) {
        log.debug("PlaylistSyncStore: storeOldestItemToken:", token);
        Platform.getPreferences().putString(PREF_OLDEST_PLAYLIST_TOKEN, token);
    }

    /**
     * Written after every sync response, but nothing in this class reads it back.
     */
    public void setSyncDate(long syncDate) {
        log.debug("PlaylistSyncStore: storeSyncDate:", syncDate);
        Platform.getPreferences().putLong(PREF_SYNC_DATE, syncDate);
    }

}
