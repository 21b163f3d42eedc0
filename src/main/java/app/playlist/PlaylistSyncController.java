/*
 * Keeps the local playlist model in step with the server through two paged flows that share one
 * token store. A full sync fetches pages older than the stored oldest token. It saves the first
 * page's top token as the newest token and each page's last token as the oldest, until an empty
 * page ends it. An update fetches pages newer than the newest token, applying deletions and items
 * until an empty page. The fullSyncRunning and updateRunning flags limit each flow to one run, and
 * paused, driven by configuration session events, blocks new work between logout and login.
 */
package app.playlist;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.fanapp.playlist.data.PlaylistInfoResponse;
import com.mivevex.fanapp.playlist.data.PlaylistItemData;
import com.mivevex.fanapp.playlist.exception.PlaylistSyncError;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.session.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PlaylistSyncController implements Observer {

    /**
     * Built eagerly when the class loads, so the constructor's observer registration happens once,
     * before any caller can get the instance.
     */
    private static final PlaylistSyncController instance = new PlaylistSyncController();
    private final BCLog log = BCLog.dataLog;

    /**
     * Set on logout and cleared on login by update(). While it is set, requestUpdate rejects and
     * runFullSync returns without invoking its callback.
     */
    private volatile boolean paused = false;
    /**
     * Records that a logout came during a running full sync, so the next login restarts one even
     * when no oldest token is stored.
     */
    private volatile boolean resumeFullSync = false;
    /**
     * Held from claim to release: fullSyncRunning is cleared only by completeFullSync, and
     * updateRunning only by completeUpdate.
     */
    private boolean fullSyncRunning = false;
    private boolean updateRunning = false;
    private final PlaylistSyncStore store = new PlaylistSyncStore();

    private PlaylistSyncController() {
        Platform.getConfiguration().addObserver(this);
    }

    public static PlaylistSyncController getInstance() {
        return instance;
    }

    /**
     * The checks run in order and the first match decides. Only the last branch claims
     * updateRunning, so every rejection leaves the lock as it found it.
     */
    public void requestUpdate(final UpdateCallback callback) {
        if (paused) {
            log.debug("PlaylistSyncController: skipping update, sync is paused");
            rejectUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (isFullSyncInProgress()) {
            log.debug("PlaylistSyncController: skipping update, a full sync is in progress");
            rejectUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (needsFullSyncRecovery()) {
            log.debug("PlaylistSyncController: reverting update to a full sync, since we appear to have an incomplete full sync");
            store.setOldestItemToken(null);
            runFullSync(null, false);
            rejectUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else if (updateRunning) {
            log.debug("PlaylistSyncController: skipping update, already in progress");
            rejectUpdate(callback, new PlaylistSyncError("Attempted full sync while one is in progress."));
        } else {
            log.debug("PlaylistSyncController: claiming update state");
            updateRunning = true;
            fetchUpdates(callback);
        }
    }

    /**
     * Loads one playlist by server id and reports it once through the callback, which may be null.
     * When no fan is signed in, the playlist is treated as the fan's own and goes into the model.
     */
    public void fetchPlaylist(final long playlistId, final PlaylistCallback callback) {
        PlaylistController.getInstance().fetchPlaylistData(playlistId, new PlaylistController.PlaylistDataCallback() {
            @Override
            public void onLoaded(PlaylistData playlistData) {
                ModelController modelController = ModelController.getInstance();
                FanInfo fan = UserSession.getFanInfo();
                Playlist playlist;
                if (fan == null || fan.getID() == playlistData.getFanID()) {
                    modelController.storePlaylists(Collections.singletonList(playlistData));
                    // playlistId is the server's id; the model keys playlists by local id. The
                    // callers show and play the tracks.
                    Long localId = modelController.lookupPlaylistLocalID(playlistId);
                    // If the model has no local id for the server id, null reaches the callback
                    // with no error, and setFanID below is skipped.
                    playlist = localId != null ? modelController.getPlaylist(localId, true) : null;
                } else {
                    // another fan's playlist stays out of the fan's own in the model (local id 0);
                    // its tracks are those the model knows
                    List<CollectionTrack> tracks = new ArrayList<>();
                    // Tracks come from the model by item id. An item the model has no tracks for
                    // adds nothing, and each added track is tagged with the id of the playlist
                    // item it came from.
                    for (PlaylistItemData item : playlistData.getItems()) {
                        for (CollectionTrack track : modelController.getTrack(item.getItemID())) {
                            track.setPlaylistItemID(item.getID());
                            tracks.add(track);
                        }
                    }
                    playlist = new Playlist(0, playlistId, playlistData.getTitle(), playlistData.getDescription(), playlistData.getUserImageID(),
                            playlistData.getCreateDate(), playlistData.getModDate(), tracks, 0, null, playlistData.getIsPrivate(), playlistData.getURL());
                }
                if (playlist != null) {
                    playlist.setFanID(playlistData.getFanID());
                }
                if (callback != null) {
                    callback.onResult(playlist, null);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        });
    }

    public void restartFullSync(FullSyncCallback callback) {
        runFullSync(callback, true);
    }

    /**
     * With clearDataNow, the store (tokens and sync date) and the model's playlists are wiped only
     * after the lock is claimed, so a rejected call leaves the data alone.
     */
    public void runFullSync(FullSyncCallback callback, boolean clearDataNow) {
        if (!Login.getInstance().isLoggedIn() && callback != null) {
            callback.onResult(new PlaylistSyncError("Not logged in"));
            return;
        }

        if (paused) {
            return;
        }
        if (fullSyncRunning) {
            log.debug("PlaylistSyncController: fullSync already in progress, bailing");
            if (callback != null) {
                callback.onResult(new PlaylistSyncError("Attempted full sync while one is in progress."));
            }
            return;
        }
        log.debug("PlaylistSyncController: fullSync proceeding, claiming lock");
        fullSyncRunning = true;
        if (clearDataNow) {
            store.reset();
            ModelController.getInstance().clearPlaylists();
        }
        fetchFullSync(callback);
    }

    /**
     * A UserSession value (login) unpauses and may resume paging. A GuestSession value (logout)
     * pauses. Any other notification is ignored.
     */
    @Override public void update(Observable observable, Object o) {
        if (o instanceof Configuration.UserSession) {
            // login
            log.debug("PlaylistSyncController: session start, resuming sync");
            paused = false;
            // A stored oldest token means paging stopped midway. With clearDataNow false,
            // runFullSync continues from that token instead of starting over.
            if (resumeFullSync || store.getOldestItemToken() != null) {
                log.debug("PlaylistSyncController: session start, resuming fullSync");
                runFullSync(null, false);
            }
            resumeFullSync = false;
        } else if (o instanceof Configuration.GuestSession) {
            // logout
            log.debug("PlaylistSyncController: session end, pausing all syncs");
            // The running full sync is not stopped here and its flag stays set; resumeFullSync
            // tells the next login to run one again.
            if (fullSyncRunning) {
                resumeFullSync = true;
            }
            paused = true;
        }
    }

    /**
     * Blocks updates only while no newest token is stored; once one exists, updates may run
     * alongside the remaining full-sync pages.
     */
    private boolean isFullSyncInProgress() {
        return fullSyncRunning && store.getNewestItemToken() == null;
    }

    /**
     * The oldest token is written only during paging and is cleared by completeFullSync. Finding
     * one while no full sync is running means paging stopped before an empty page or error closed
     * it.
     */
    private boolean needsFullSyncRecovery() {
        return !fullSyncRunning && store.getOldestItemToken() != null;
    }

    /**
     * Fetches one page, passing the stored oldest token (null on a sync's first page), and stores
     * every item in the model before moving any token.
     */
    private void fetchFullSync(final FullSyncCallback callback) {
        log.debug("PlaylistSyncController: full sync, fetching playlists older than", store.getOldestItemToken());
        PlaylistController.getInstance().fetchPlaylistsOlderThan(store.getOldestItemToken(), new PlaylistController.PlaylistInfoCallback() {
            @Override
            public void onInfo(PlaylistInfoResponse response) {
                log.debug("PlaylistSyncController: full sync, storing sync date", response.getSyncDate());
                // The sync date is saved from every response, including empty pages and pages
                // whose items are null.
                store.setSyncDate(response.getSyncDate());
                List<PlaylistData> playlistItems = response.getItems();
                if (playlistItems == null) {
                    log.debug("PlaylistSyncController: full sync, null items");
                    // The lock and the oldest token are released before the callback hears of the
                    // failure.
                    completeFullSync();
                    notifyFullSync(callback, new PlaylistSyncError("Playlist sync items response was 'null'."));
                } else {
                    ModelController.getInstance().storePlaylists(playlistItems);
                    if (playlistItems.size() > 0) {
                        log.debug("PlaylistSyncController: full sync, received", playlistItems.size(), "items. oldest token is <", store.getOldestItemToken(), ">");
                        // The oldest token is still null only on a sync's first page, so only that
                        // page sets the newest token and reports success. For example, a first
                        // page with tokens [c, b, a] stores newest c and oldest a, and the next
                        // fetch asks for items older than a.
                        if (store.getOldestItemToken() == null) {
                            String newestToken = playlistItems.get(0).getToken();
                            log.debug("PlaylistSyncController: full sync, storing newest item token <", newestToken, ">");
                            store.setNewestItemToken(newestToken);
                            succeedFullSync(callback);
                        }
                        String oldestToken = playlistItems.get(playlistItems.size() - 1).getToken();
                        log.debug("PlaylistSyncController: full sync, storing oldest item token <", oldestToken, ">");
                        store.setOldestItemToken(oldestToken);
                        // The next page is fetched from a task posted to the platform dispatcher.
                        // startFullSync passes no callback, so later pages never report to the
                        // original caller.
                        Platform.getDispatcher().post(new Runnable() {
                            @Override
                            public void run() {
                                startFullSync();
                            }
                        });
                    } else {
                        // An empty page ends paging. An update follows to pick up items newer than
                        // the stored newest token; with none stored (no playlists) it would only
                        // turn into another full sync.
                        completeFullSync();
                        succeedFullSync(callback);
                        if (store.getNewestItemToken() != null) {
                            requestUpdateSilently();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                log.debug("PlaylistSyncController: full sync, fetch failed", error);
                // On failure the oldest token is cleared too, so the next full sync starts from
                // the top rather than from this page.
                completeFullSync();
                notifyFullSync(callback, new PlaylistSyncError("Error fetching playlist items."));
            }
        });
    }

    /**
     * One step of the update loop, entered with updateRunning already claimed; completeUpdate is
     * what releases it.
     */
    private void fetchUpdates(final UpdateCallback callback) {
        if (!Login.getInstance().isLoggedIn()) {
            log.debug("PlaylistSyncController: update aborted because not logged in");
            completeUpdate(callback, new PlaylistSyncError("Not logged in"));
        } else if (store.getNewestItemToken() == null) {
            log.debug("PlaylistSyncController: update reverted to full sync because we don't have a newest token yet");
            // the update ends when the full sync's first page reports, releasing its lock
            restartFullSync(new FullSyncCallback() {
                @Override
                public void onResult(Throwable error) {
                    completeUpdate(callback, error);
                }
            });
        } else {
            log.debug("PlaylistSyncController: update, fetching playlists newer than", store.getNewestItemToken());
            PlaylistController.getInstance().fetchPlaylistsNewerThan(store.getNewestItemToken(), new UpdateFetchCallback(this, callback));
        }
    }

    /**
     * Holds the controller and the caller's callback so each follow-up step re-enters fetchUpdates
     * with the same callback. That gives one completion per update, however many pages arrive.
     */
    private static class UpdateFetchCallback implements PlaylistController.PlaylistInfoCallback {
        private final PlaylistSyncController controller;
        private final UpdateCallback callback;

        UpdateFetchCallback(PlaylistSyncController controller, UpdateCallback callback) {
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public void onInfo(PlaylistInfoResponse response) {
            controller.store.setSyncDate(response.getSyncDate());
            controller.log.debug("PlaylistSyncController: update, setting sync date", response.getSyncDate());
            // Deletions are applied first, even when the items list then turns out to be null.
            List<Long> deletions = response.getDeletions();
            if (deletions != null) {
                controller.log.debug("PlaylistSyncController: update, received", deletions.size(), "deletions");
                ModelController.getInstance().deletePlaylists(deletions);
            }
            List<PlaylistData> playlistItems = response.getItems();
            if (playlistItems == null) {
                controller.completeUpdate(callback, new PlaylistSyncError("Playlist sync items response was 'null'."));
                return;
            }
            controller.log.debug("PlaylistSyncController: update, received", playlistItems.size(), "item updates");
            ModelController.getInstance().storePlaylists(playlistItems);
            if (playlistItems.size() > 0) {
                // Item 0's token becomes the newest, so the next step asks only for items newer
                // than this page. For example, after a page [f, e] the next request is newer than
                // f.
                String newestToken = playlistItems.get(0).getToken();
                controller.log.debug("PlaylistSyncController: update, storing newest item token <", newestToken, ">");
                controller.store.setNewestItemToken(newestToken);

                // keep fetching until no newer items arrive
                Platform.getDispatcher().post(new UpdateFollowUpRunnable(this));
            } else {
                // An empty page ends the loop and reports success.
                controller.succeedUpdate(callback);
            }
        }

        @Override
        public void onError(Throwable error) {
            controller.log.debug("PlaylistSyncController: update, fetch failed", error);
            controller.completeUpdate(callback, new PlaylistSyncError("Error fetching playlist items."));
        }


        /**
         * Posted to the dispatcher so the next fetch starts outside this response callback.
         * fetchUpdates re-checks login and the newest token on every step.
         */
        private static class UpdateFollowUpRunnable implements Runnable {
            private final UpdateFetchCallback fetchCallback;

            private UpdateFollowUpRunnable(UpdateFetchCallback fetchCallback) {
                this.fetchCallback = fetchCallback;
            }

            @Override
            public void run() {
                fetchCallback.controller.fetchUpdates(fetchCallback.callback);
            }
        }
    }

    private void succeedFullSync(FullSyncCallback callback) {
        notifyFullSync(callback, null);
    }

    private void notifyFullSync(FullSyncCallback callback, Throwable error) {
        if (callback != null) {
            callback.onResult(error);
        }
    }

    /**
     * Clearing the oldest token here also makes needsFullSyncRecovery false. The newest token is
     * kept, so later updates continue from it.
     */
    private void completeFullSync() {
        log.debug("PlaylistSyncController: full sync, completing");
        fullSyncRunning = false;
        store.setOldestItemToken(null);
    }

    public boolean isUpdating() {
        return updateRunning;
    }

    private void succeedUpdate(UpdateCallback callback) {
        completeUpdate(callback, null);
    }

    /**
     * The lock is released before the callback runs, so the callback can start another update at
     * once.
     */
    private void completeUpdate(UpdateCallback callback, Throwable error) {
        log.debug("PlaylistSyncController: update, completing", (error != null) ? "with error: " + error : "");
        updateRunning = false;
        if (callback != null) {
            callback.onComplete(error);
        }
    }

    /**
     * For requests that never claimed updateRunning: it calls back without touching the lock,
     * which may belong to an update already running.
     */
    private void rejectUpdate(UpdateCallback callback, Throwable error) {
        if (callback != null) {
            callback.onComplete(error);
        }
    }

    /**
     * Starts an update whose result nobody receives.
     */
    public void requestUpdateSilently() {
        requestUpdate(null);
    }

    private void startFullSync() {
        fetchFullSync(null);
    }

    /**
     * Clears only the stored tokens and sync date. The model's playlists and both lock flags stay
     * as they are.
     */
    public void resetSyncState() {
        store.reset();
    }

    public interface UpdateCallback {
        void onComplete(Throwable error);
    }

    public interface FullSyncCallback {
        void onResult(Throwable error);
    }

    public interface PlaylistCallback {
        void onResult(Playlist playlist, Throwable error);
    }

}
