package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.collection.exception.CollectionSyncError;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.data.Pair;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.api.collection.UpdateResults.UpdateStatus;
import app.playlist.PlaylistSyncController;
import app.collection.CollectionKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the action of updating a talrevia into a single, cohesive unit.
 * Requests are constructed with a talreviaKey and boolean behavior flags.
 *
 * A talreviaKey is either a collection item key, a talrevia key, or a playlist key.
 */
public class TalreviaUpdateRequest implements BandCache.CollectionUpdateCallback, PlaylistSyncController.PlaylistCallback {

    public static final BCLog LOG = BCLog.dataLog;

    public interface TalreviaUpdateListener {
        void onRequestFinished(String requestKey, UpdateState state, UpdateResults results, Throwable error);
    }

    public enum UpdateState {
        UPDATING,
        NOT_FOUND,
        COMPLETE
    }

    /**
     * Set to the finish state; start() sets it back to UPDATING.
     */
    public UpdateState state = UpdateState.UPDATING;
    /**
     * results gathers statuses as they arrive. result stays null until finish stores the value
     * passed in, which is null for NOT_FOUND.
     */
    public final UpdateResults results = new UpdateResults();
    public UpdateResults result = null;

    public final String talreviaKey;
    public final boolean isPlaylist;
    /**
     * A force full sync requests every item, even those that don't need a full sync, and fetches a
     * playlist even if it isn't in the store.
     */
    public final boolean forceFullSync;
    /**
     * requireAudio specifies that the tracks waiting for this request to succeed *must* have audio for
     * them to be considered triggerable or playable.
     */
    public final boolean requireAudio;
    /**
     * Expands the talreviaKey to the collection items it refers to, such as the albums and tracks
     * of a playlist.
     */
    public final boolean expandAlbums;

    /**
     * Completion needs both flags down. A playlist key without expandAlbums waits only for the
     * playlist, a non-playlist key only for items, and an expanded playlist for both.
     */
    public boolean playlistPending;
    public boolean updatePending;
    public final List<TalreviaUpdateListener> listeners;

    // Collected playlist
    public Playlist playlist;

    // Collected CollectionItems
    public final ArrayList<CollectionItem> items;

    /**
     * A factory for creating a new TalreviaUpdateRequest.
     *
     * @param key               The key to search through the collection
     * @param forceSync         Perform a sync even if the item is not in collection/a playlist
     * @param requireAudio      Report NO_AUDIO if the talrevia does not have triggerable/playable audio
     * @param expandAlbums      Expands the key to the collection items it refers to
     * @param listener          The listener object to receive request updates.
     * @return                  A new request which has been initiated.
     */
    public static TalreviaUpdateRequest newRequest(String key, boolean forceSync, boolean requireAudio, boolean expandAlbums, TalreviaUpdateListener listener) {
        LOG.debug("TalreviaUpdateRequest: creating new update request");
        TalreviaUpdateRequest request = new TalreviaUpdateRequest(key, forceSync, requireAudio, expandAlbums, listener);
        request.start();
        return request;
    }

    public TalreviaUpdateRequest(String key, boolean forceSync, boolean requireAudio, boolean expandAlbums, TalreviaUpdateListener listener) {
        talreviaKey = key;
        isPlaylist = CollectionKeys.isPlaylistKey(key);
        this.forceFullSync = forceSync;
        this.requireAudio = requireAudio;
        this.expandAlbums = expandAlbums;
        playlistPending = isPlaylist;
        updatePending = !isPlaylist || expandAlbums;
        listeners = new ArrayList<>();
        listeners.add(listener);
        // Store copy; finishPlaylist compares the fetched playlist against it by identity to tell
        // STALE from UPDATED.
        if (isPlaylist) {
            playlist = ModelController.getInstance().getPlaylistByKey(key, true);
        }

        // Collect the items expanded / collected
        if (expandAlbums) {
            // May be empty. start() or finishItems then report NOT_FOUND.
            final CollectionItemCollector collector = new CollectionItemCollector(key);
            if (collector.isEmpty()) {
                LOG.warn("TalreviaUpdateRequest: bad talreviaKey, collection item, playlist, or album track not found");
            }
            items = collector.getItems();
        } else {
            items = new ArrayList<>();
            // If this is not retrieving a playlist, add any
            // collection items to the list.
            if (isPlaylist == false) {
                final CollectionItem item = ModelController.getInstance().getCollectionItem(key);
                if (item != null) {
                    items.add(item);
                }
            }
        }
    }

    /**
     * This call tells all hosted callbacks that this request has been completed. Repeat calls
     * log a warning and call the listeners again.
     *
     * @param callState A TalreviaUpdateState that reflects the effect of this update.
     * @param updateResults An UpdateResults object holding status for the request that was made.
     *                      Null unless calling the finished state.
     * @param error An exception which can be passed to the requester that provides more details. Null
     *              if no errors were encountered.
     */
    public final void finish(UpdateState callState, UpdateResults updateResults, Throwable error) {
        // No guard: a second finish overwrites state and result and notifies every listener again.
        if (state != UpdateState.UPDATING) {
            LOG.warn("TalreviaUpdateRequest: warning, attempting a finish a request that was already resolved");
        }
        LOG.debug("TalreviaUpdateRequest: finishing request for", this.talreviaKey, "with resulting state", callState);
        state = callState;
        result = updateResults;
        for (TalreviaUpdateListener listener: listeners) {
            listener.onRequestFinished(this.talreviaKey, callState, updateResults, error);
        }
    }

    public UpdateResults getResults() {
        return result;
    }

    public final void finishPlaylist(Playlist updatedPlaylist, Throwable error) {
        // .first is the track list; an empty list means the playlist has no audio.
        final List<CollectionTrack> tracks = PlayerConstants.getPlaylistTracks(updatedPlaylist, null, null).first;
        final boolean hasAudio = !tracks.isEmpty();
        final boolean offline = !Platform.getNetwork().isOnline();
        final UpdateStatus updatedState;
        // Order matters. Offline, a CollectionSyncError becomes STALE only when audio is required
        // and the playlist has some, otherwise OFFLINE. Online, it is ERROR.
        if (error instanceof CollectionSyncError) {
            final boolean allowStale = requireAudio && hasAudio;
            if (offline) {
                updatedState = allowStale ? UpdateStatus.STALE : UpdateStatus.OFFLINE;
            } else {
                updatedState = UpdateStatus.ERROR;
            }
        } else if (error != null) {
            updatedState = UpdateStatus.ERROR;
        } else if (requireAudio && !hasAudio) {
            updatedState = UpdateStatus.NO_AUDIO;
        } else if (updatedPlaylist == this.playlist) {
            updatedState = UpdateStatus.STALE;
        } else {
            updatedState = UpdateStatus.UPDATED;
        }
        results.putPlaylistStatus(updatedPlaylist, updatedState);
        playlistPending = false;
        // With expanded albums the item update must also be done. If it is still pending,
        // finishItems completes the request.
        if ((expandAlbums == false || updatePending == false) && state == UpdateState.UPDATING) {
            finish(UpdateState.COMPLETE, results, error);
        }
    }

    /**
     * Checks run in priority order. Example: offline with a CollectionSyncError and requireAudio
     * gives STALE if the item has tracks and OFFLINE if not. A null updatedItem (no match in the
     * re-read) gives NO_AUDIO when audio is required, else STALE.
     */
    public final UpdateStatus resolveItemStatus(CollectionItem origItem, CollectionItem updatedItem, Throwable error, boolean requireAudio) {
        final Pair<List<CollectionTrack>, Integer> pair =
                (updatedItem != null)?
                PlayerConstants.getItemTracks(updatedItem, null, null) :
                null;
        final boolean hasAudio = (pair != null) && !pair.first.isEmpty();
        final boolean offline = !Platform.getNetwork().isOnline();
        final UpdateStatus updatedState;
        if (requireAudio && hasAudio && (error instanceof CollectionSyncError) && offline) {
            updatedState = UpdateStatus.STALE;
        } else if ((error instanceof CollectionSyncError) && offline) {
            updatedState = UpdateStatus.OFFLINE;
        } else if (error != null) {
            updatedState = UpdateStatus.ERROR;
        } else if (requireAudio && !hasAudio) {
            updatedState = UpdateStatus.NO_AUDIO;
        } else if (updatedItem == origItem || updatedItem == null) {
            updatedState = UpdateStatus.STALE;
        } else {
            updatedState = UpdateStatus.UPDATED;
        }
        return updatedState;
    }

    public final void finishItems(ArrayList<CollectionItem> updatedItems, Throwable error) {
        // An empty re-read finishes as NOT_FOUND right away, whatever playlistPending is.
        if (updatedItems.isEmpty()) {
            LOG.warn("TalreviaUpdateRequest: did not find items in collection:", talreviaKey, "for action", listeners.get(0));
            finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("items not found"));
            updatePending = false;
            return;
        }
        // Statuses are keyed on the original items. Originals sharing a talrevia key collapse into
        // one entry in results.
        for (CollectionItem origItem : items) {
            // First updated item with the same talrevia key; later matches are ignored.
            final CollectionItem updatedItem =
                    updatedItems.stream()
                            .filter(i -> isSameTalrevia(origItem, i))
                            .findFirst()
                            .orElse(null);
            final UpdateStatus updatedState = resolveItemStatus(origItem, updatedItem, error, requireAudio);
            results.putItemStatus(origItem, updatedState);
        }
        if (isPlaylist && playlistPending) {
            // wait for the playlist update to finish first.
        } else {
            finish(UpdateState.COMPLETE, results, error);
        }
        // Cleared even when waiting, so finishPlaylist sees the item side done and completes the
        // request.
        updatePending = false;
    }

    public static boolean isSameTalrevia(CollectionItem src, CollectionItem other) {
        return (other.getTalreviaKey().equals(src.getTalreviaKey()));
    }

    /**
     * Kicks off this UpdateRequest asynchronously.
     */
    public void start() {
        // prepare and begin all async requests
        state = UpdateState.UPDATING;
        if (isPlaylist) {
            // forceFullSync skips only the store check. The key must still parse to a client id
            // that has a known server id.
            if (playlist == null && !forceFullSync) {
                LOG.warn("TalreviaUpdateRequest: did not find playlist:", talreviaKey, "for action", listeners.get(0));
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("playlist not found"));
                return;
            }

            final Long clientId = CollectionKeys.parseNumericId(talreviaKey);
            if (clientId == null) {
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("invalid playlist id"));
                return;
            }

            final Long serverId = ModelController.getInstance().lookupPlaylistServerID(clientId);
            if (serverId == null) {
                finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("playlist server id not found"));
                return;
            }

            // Asynchronous; the reply arrives in onResult.
            PlaylistSyncController.getInstance().fetchPlaylist(serverId, this);

            if (expandAlbums == false) {
                // return early if we're not expanding albums
                // for a playlist key, this means we're updating the playlist, but not the album
                return;
            }
        }
        // Expanded playlists skip this check. With no items they reach finishItems with an empty
        // list and end as NOT_FOUND there.
        if (isPlaylist == false && items.isEmpty()) {
            LOG.warn("TalreviaUpdateRequest: did not find any items in collection for:", talreviaKey, "for action", listeners.get(0));
            finish(UpdateState.NOT_FOUND, null, new IllegalArgumentException("items not found"));
            return;
        }
        // Grab the tokens of the collection items that need a sync, and request
        // all of them in a single update.
        final ArrayList<String> keys = new ArrayList<>();
        // Only items needing a full sync are sent. Example: with 3 items of which 1 needs sync,
        // one token goes out, yet finishItems still reports all 3 after the re-read.
        for (CollectionItem item : items) {
            boolean syncNeeded = forceFullSync || item.needsFullItemSync();

            if (syncNeeded) {
                keys.add(item.getToken());
            }
        }
        if (!keys.isEmpty()) {
            LOG.debug("TalreviaUpdateRequest: calling update api for", keys);
            BandCache.getInstance().requestTalreviaUpdate(keys, this);
        } else {
            // Nothing to fetch: each item matches itself, so it reports STALE, or NO_AUDIO when
            // audio is required and missing.
            finishItems(items, null);
        }
    }

    @Override
    public void onResult(final Playlist result, final Throwable error) {
        // Both callbacks hand their work to the headers listener's post instead of finishing
        // inside the callback.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // fall back to the playlist from the store
                final Playlist updatedPlaylist = (result == null) ? playlist : result;
                finishPlaylist(updatedPlaylist, error);
            }
        });
    }

    @Override
    public void onItemsResult(final ArrayList<CollectionItem> items, final Throwable error) {
        // finishItems gets the model's current items for talreviaKey and matches them to the
        // originals by talrevia key.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                // re-read the items from the model after the update
                final CollectionItemCollector collector = new CollectionItemCollector(talreviaKey);
                finishItems(collector.getItems(), error);
            }
        });
    }

    /**
     * An intermediary class for gathering collection items. This is needed for the case
     * when the talrevia key is a playlist or album key.
     */
    public static class CollectionItemCollector {
        public final String talreviaKey;
        public final ArrayList<CollectionItem> items;

        /**
         * Collects at construction; items reflect what the model holds at that moment.
         */
        public CollectionItemCollector(String key) {
            talreviaKey = key;
            items = new ArrayList<>();
            collect();
        }

        public final void addItem(String key) {
            final CollectionItem existing = ModelController.getInstance().getCollectionItem(key);
            if (existing != null) {
                items.add(existing);
            }
        }

        public final void addPlaylistItems() {
            final Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaKey, true);
            if (playlist == null) {
                return;
            }
            // Each track maps to its containing item. Standalone track 42 gives "t42", and a track
            // on album 7 gives "a7". Tracks sharing an album add that album item once per track.
            for (CollectionTrack track : playlist.getTracks()) {
                if (track.getAlbumId() == null) {
                    // this is a standalone track
                    addItem('t' + (String.valueOf(track.getID())));
                } else {
                    // this is an album track
                    addItem('a' + (String.valueOf(track.getAlbumId())));
                }
            }
        }

        public final void collect() {
            if (CollectionKeys.isPlaylistKey(talreviaKey)) {
                addPlaylistItems();
            } else {
                collectTalreviaItem();
            }
        }

        public final void collectTalreviaItem() {
            if (CollectionKeys.isCollectionItemKey(talreviaKey)) {
                addItem(talreviaKey);
            } else if (ModelController.getInstance().hasCollectionEntry(talreviaKey)){
                    // we're a talreviaKey
                    addItem(talreviaKey);
            } else {
                // Last resort: the numeric part is treated as a track id. Only a track that has an
                // album contributes, as its album item.
                final Long trackId = CollectionKeys.parseNumericId(talreviaKey);
                if (trackId != null) {
                    final CollectionEntry model = ModelController.getInstance().getCollectionTrack(trackId);
                    if (model != null && model.getAlbumID() != null) {
                        addItem('a' + String.valueOf(model.getAlbumID()));
                    }
                }
            }
        }

        public ArrayList<CollectionItem> getItems() {
            return items;
        }
        public boolean isEmpty() {
            return items.isEmpty();
        }
    }
}
