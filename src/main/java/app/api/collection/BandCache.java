package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionInfoResponse;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.fanapp.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.fanapp.collection.exception.CollectionSyncError;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.sync.data.CollectionNewness;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.collection.CollectionKeys;
import app.impersonation.ImpersonationManager;

/**
 * Keeps the fan's collection in the model in step with the server. The first sync pages through
 * the whole collection (resuming where it stopped); later ones fetch new items, then updated and
 * deleted ones since the last sync date. Single items can be refreshed on demand.
 */
public class BandCache {

    private static final BCLog LOG = BCLog.dataLog;

    public interface SyncCompletionListener {
        void onComplete(Throwable error);
    }

    public interface CollectionUpdateCallback {
        void onItemsResult(ArrayList<CollectionItem> items, Throwable error);
    }

    public interface TalreviaCallback {
        void onTalreviaUpdated(CollectionItem item, Throwable throwable);
    }

    /** Posted on the model's collection observable when a sync starts or ends. */
    public static class ConnectionEvent {
        public final boolean syncing;

        public ConnectionEvent(boolean syncing) {
            this.syncing = syncing;
        }
    }

    private static BandCache instance;

    private final CollectionSyncApi api = new CollectionSyncApiClient(API.getInstance(),
            params -> ImpersonationManager.getInstance().addParams(params));
    private final CollectionSyncStore store = new CollectionSyncStore();
    private final List<SyncCompletionListener> waiting = new ArrayList<>();
    private boolean syncing;
    private boolean synced;
    private boolean resetPending;
    private final List<SyncCompletionListener> resetWaiting = new ArrayList<>();

    public static synchronized BandCache getInstance() {
        if (instance == null) {
            instance = new BandCache();
        }
        return instance;
    }

    public synchronized boolean isSyncing() {
        return syncing;
    }

    /** Whether a sync has completed since the app started. */
    public synchronized boolean hasSynced() {
        return synced;
    }

    /** Whether the collection has been fetched from the server at least in part. */
    public boolean isLoaded() {
        return store.retrieveNewestItemToken() != null;
    }

    /**
     * Durations show once the whole collection has been fetched; until then albums may lack
     * their tracks.
     */
    public boolean showsDurations() {
        return isLoaded() && store.retrieveOldestItemToken() == null;
    }

    /**
     * Brings the collection up to date; the listener (may be null) hears the outcome on the main
     * thread. A sync already running is joined.
     */
    public void sync(SyncCompletionListener listener) {
        synchronized (this) {
            if (listener != null) {
                waiting.add(listener);
            }
            if (syncing) {
                return;
            }
            syncing = true;
        }
        ModelController.getInstance().getCollectionChanged().notifyObservers(new ConnectionEvent(true));
        AsyncTask.execute(() -> {
            Throwable error = null;
            try {
                runSync();
            } catch (Exception e) {
                LOG.error(e, "BandCache: collection sync failed");
                error = new CollectionSyncError("collection sync failed", e);
            }
            finishSync(error);
        });
    }

    /**
     * Acts on the collection flags of a newness answer: a required resync starts over, and any
     * new, changed or deleted items are synced.
     */
    public void onNewness(CollectionNewness newness) {
        if (newness == null || !Login.getInstance().isLoggedIn()) {
            return;
        }
        if (newness.isResyncRequired()) {
            reset(null);
        } else if (newness.hasAnyNewness()) {
            sync(null);
        }
    }

    /** Forgets how far the collection was synced and syncs it all again. */
    public void reset(SyncCompletionListener listener) {
        synchronized (this) {
            if (syncing) {
                resetPending = true;
                if (listener != null) {
                    resetWaiting.add(listener);
                }
                return;
            }
            store.clearSyncState();
        }
        sync(listener);
    }

    private void finishSync(final Throwable error) {
        final List<SyncCompletionListener> listeners;
        final List<SyncCompletionListener> resetListeners;
        final boolean resync;
        synchronized (this) {
            syncing = false;
            synced |= error == null;
            listeners = new ArrayList<>(waiting);
            waiting.clear();
            resync = resetPending;
            resetPending = false;
            resetListeners = new ArrayList<>(resetWaiting);
            resetWaiting.clear();
            if (resync) {
                store.clearSyncState();
            }
        }
        ModelController.getInstance().getCollectionChanged().notifyObservers(new ConnectionEvent(false));
        Platform.getDispatcher().post(() -> {
            for (SyncCompletionListener listener : listeners) {
                listener.onComplete(error);
            }
        });
        if (resync) {
            sync(null);
            for (SyncCompletionListener listener : resetListeners) {
                sync(listener);
            }
        }
    }

    private void runSync() throws Exception {
        String newest = store.retrieveNewestItemToken();
        String oldest = store.retrieveOldestItemToken();
        if (newest == null || oldest != null) {
            syncAll(newest == null ? null : oldest);
        } else {
            long syncDate = store.retrieveSyncDate();
            syncNew(newest);
            long updated = syncUpdates(syncDate, newest);
            long deleted = syncDeletions(syncDate, newest);
            store.storeSyncDate(Math.max(syncDate, Math.max(updated, deleted)));
        }
    }

    private static String lastToken(List<CollectionItem> items) {
        return items.get(items.size() - 1).getToken();
    }

    /** Pages through the whole collection, newest first, from resumeAfter when given. */
    private void syncAll(String resumeAfter) throws Exception {
        SyncType type = SyncType.INITIAL;
        store.onSyncStart(type);
        int size = resumeAfter == null ? store.getInitialPageSize(type) : store.getPageSize(type);
        CollectionInfoResponse page = resumeAfter == null ? api.getCollectionPage(size) : api.getCollectionPageAt(size, resumeAfter);
        if (resumeAfter == null && !page.getItems().isEmpty()) {
            store.storeNewestItemToken(page.getItems().get(0).getToken());
            store.storeSyncDate(page.getSyncDate());
        }
        while (true) {
            List<CollectionItem> items = page.getItems();
            store.storePage(type, items);
            if (items.size() < size) {
                break;
            }
            store.storeOldestItemToken(lastToken(items));
            size = store.getPageSize(type);
            page = api.getCollectionPageAt(size, lastToken(items));
        }
        store.storeOldestItemToken(null);
        store.finishSync(type);
    }

    /** Fetches the items added since the newest one stored. */
    private void syncNew(String newest) throws Exception {
        SyncType type = SyncType.NEW;
        store.onSyncStart(type);
        int size = store.getInitialPageSize(type);
        CollectionInfoResponse page = api.getCollectionPage(size);
        String first = page.getItems().isEmpty() ? null : page.getItems().get(0).getToken();
        while (true) {
            List<CollectionItem> items = page.getItems();
            List<CollectionItem> fresh = new ArrayList<>(items.size());
            boolean reachedKnown = false;
            for (CollectionItem item : items) {
                if (newest.equals(item.getToken())) {
                    reachedKnown = true;
                    break;
                }
                fresh.add(item);
            }
            store.storePage(type, fresh);
            if (reachedKnown || items.size() < size) {
                break;
            }
            size = store.getPageSize(type);
            page = api.getCollectionPageAt(size, lastToken(items));
        }
        if (first != null) {
            store.storeNewestItemToken(first);
        }
        store.finishSync(type);
    }

    /** Refetches the items changed since syncDate; returns the server's new sync date. */
    private long syncUpdates(long syncDate, String newest) throws Exception {
        SyncType type = SyncType.UPDATES;
        store.onSyncStart(type);
        int size = store.getInitialPageSize(type);
        UpdatedCollectionItemsResponse page = api.getUpdatedItems(syncDate, newest, size);
        long serverDate = page.getSyncDate();
        while (true) {
            List<String> tokens = page.getUpdatedItems();
            if (!tokens.isEmpty()) {
                store.storePage(type, api.getCollectionItems(tokens).getItems());
            }
            if (tokens.size() < size) {
                break;
            }
            size = store.getPageSize(type);
            page = api.getUpdatedItemsAt(syncDate, newest, size, tokens.get(tokens.size() - 1));
        }
        store.finishSync(type);
        return serverDate;
    }

    /** Removes the items deleted since syncDate; returns the server's new sync date. */
    private long syncDeletions(long syncDate, String newest) throws Exception {
        SyncType type = SyncType.DELETIONS;
        store.onSyncStart(type);
        int size = store.getInitialPageSize(type);
        DeletedCollectionItemsResponse page = api.getDeletedItems(syncDate, newest, size);
        long serverDate = page.getSyncDate();
        while (true) {
            List<String> tokens = page.getDeletedItems();
            if (!tokens.isEmpty()) {
                store.storePage(type, CollectionItem.emptyStubs(tokens));
            }
            if (tokens.size() < size) {
                break;
            }
            size = store.getPageSize(type);
            page = api.getDeletedItemsAt(syncDate, newest, size, tokens.get(tokens.size() - 1));
        }
        store.finishSync(type);
        return serverDate;
    }

    /**
     * Refetches the collection items with these keys ("a12", "t34") and stores them; the callback
     * gets the stored items on the main thread.
     */
    public void requestTalreviaUpdate(final ArrayList<String> keys, final CollectionUpdateCallback callback) {
        AsyncTask.execute(() -> {
            Throwable error = null;
            List<CollectionItem> fetched = new ArrayList<>();
            try {
                for (String key : keys) {
                    Long id = CollectionKeys.parseId(key);
                    if (id != null) {
                        fetched.addAll(api.getCollectionItem(CollectionKeys.parseType(key), id).getItems());
                    }
                }
                store.onSyncStart(SyncType.INDIVIDUAL_UPDATE);
                store.storePage(SyncType.INDIVIDUAL_UPDATE, fetched);
                store.finishSync(SyncType.INDIVIDUAL_UPDATE);
            } catch (Exception e) {
                error = new CollectionSyncError("collection item update failed", e);
                store.onSyncError(SyncType.INDIVIDUAL_UPDATE, (CollectionSyncError) error);
            }
            final ArrayList<CollectionItem> stored = new ArrayList<>(keys.size());
            for (String key : keys) {
                CollectionItem item = ModelController.getInstance().getCollectionItem(key);
                if (item != null) {
                    stored.add(item);
                }
            }
            final Throwable failure = error;
            Platform.getDispatcher().post(() -> callback.onItemsResult(stored, failure));
        });
    }

    /** Refreshes one item; the callback gets it as stored now, or null when it is not owned. */
    public void updateTalrevia(final String key, final TalreviaCallback callback) {
        requestTalreviaUpdate(new ArrayList<>(Collections.singletonList(key)),
                (items, error) -> callback.onTalreviaUpdated(ModelController.getInstance().getCollectionItem(key), error));
    }
}
