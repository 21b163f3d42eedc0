/*
 * Persists collection sync progress in platform preferences and applies each received page to the
 * ModelController singleton. Deletion pages remove items, individual updates replace items one at
 * a time, and every other type stores the page. A page counter is reset at the start of each
 * non-individual sync and read by the log lines. reset wipes both the stored sync state and the
 * model's collection.
 */
package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.exception.CollectionSyncError;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import app.connectivity.ConnectionManager;

import java.util.List;

/**
 * A callback class for the collection sync service. Gets updates from it as the sync occurs.
 */
public class CollectionSyncStore implements CollectionSyncStorage {

    public final BCLog log = BCLog.dataLog;

    /**
     * Counts pages stored since the last non-individual sync start; individual updates neither
     * reset nor advance it.
     */
    public int pageCount;

    /**
     * Only INITIAL, and any unlisted type, asks for 20 items on its first page. Every later page,
     * and every first page of another type, asks for 200.
     */
    public final int initialPageSize = 20;
    public final int defaultPageSize = 200;
    public final int updatesPageSize = 200;
    public final int deletionsPageSize = 200;

    /**
     * The newest token is not stored under these keys but under its own literal key, used by both
     * its store and retrieve methods.
     */
    private static final String KEY_OLDEST_TOKEN = "com.mivevex.CollectionSync.oldest_collection_token";
    private static final String KEY_SYNC_DATE = "com.mivevex.CollectionSync.last_sync_date";

    public CollectionSyncStore() {}

    @Override
    public void onSyncStart(SyncType type) {
        log.info("CollectionSyncStore:", type, "beginning");

        // reset the page count on the main sync
        if (type != SyncType.INDIVIDUAL_UPDATE) {
            pageCount = 0;
        }
    }

    @Override
    public boolean storePage(SyncType type, List<CollectionItem> newItems) {
        log.info("CollectionSyncStore:", type, ", received", newItems.size(), "items on page", pageCount);

        // Deletions remove items from the model, individual updates replace single items,
        // everything else is stored.
        if (type == SyncType.DELETIONS) {
            // The received items are passed to the model for deletion as-is, in one call per page.
            ModelController.getInstance().deleteCollectionItems(newItems);
        } else if (type == SyncType.INDIVIDUAL_UPDATE) {
            for (CollectionItem item : newItems) {
                ModelController.getInstance().updateCollectionItem(item);
            }
        } else {
            ModelController.getInstance().storeCollectionItems(newItems);
        }

        // individual updates don't count as pages of the full sync
        if (type != SyncType.INDIVIDUAL_UPDATE) {
            pageCount++;
        }
        // Always reports success, whatever the page type or size, including an empty page.
        return true;
    }

    @Override
    public void finishSync(SyncType type) {
        log.info("CollectionSyncStore:", type, "completed after", pageCount, "pages");
        // Runs model garbage collection after every finished sync, individual updates included.
        ModelController.getInstance().garbageCollect();
    }

    @Override
    public void onSyncError(SyncType type, CollectionSyncError error) {
        log.error(error, "CollectionSyncStore:", type, "encountered an error at page", pageCount);
    }

    @Override
    public void reset() {
        // for a full re-sync, we reset our oldest/newest tokens and sync date
        clearSyncState();

        // Sync state is cleared before the collection, so the next sync starts from the default
        // date with no tokens.
        ModelController.getInstance().clearCollection();
    }

    @Override
    public void storeSyncDate(long date) {
        log.debug("CollectionSyncStore: storeSyncDate:", date);
        Platform.getPreferences().putLong(KEY_SYNC_DATE, date);
    }

    @Override
    public void clearSyncState() {
        // After this, retrieveSyncDate returns DEFAULT_SYNC_DATE, the same value it returns when
        // the key was never written.
        storeSyncDate(ConnectionManager.DEFAULT_SYNC_DATE);
        storeNewestItemToken(null);
        storeOldestItemToken(null);
    }

    @Override
    public long retrieveSyncDate() {
        log.debug("CollectionSyncStore: retrieveSyncDate:", Platform.getPreferences().getLong(KEY_SYNC_DATE, ConnectionManager.DEFAULT_SYNC_DATE));
        // Falls back to ConnectionManager.DEFAULT_SYNC_DATE when no date has been stored.
        return Platform.getPreferences().getLong(KEY_SYNC_DATE, ConnectionManager.DEFAULT_SYNC_DATE);
    }

    @Override
    public String retrieveNewestItemToken() {
        log.debug("CollectionSyncStore: retrieveNewestItemToken:", Platform.getPreferences().getString("ModelController.latest_collection_token"));
        return Platform.getPreferences().getString("ModelController.latest_collection_token");
    }

    @Override
    public void storeOldestItemToken(String token) {
        log.debug("CollectionSyncStore: storeOldestItemToken:", token);
        Platform.getPreferences().putString(KEY_OLDEST_TOKEN, token);
    }

    @Override
    public void storeNewestItemToken(String token) {
        log.debug("CollectionSyncStore: storeNewestItemToken:", token);
        Platform.getPreferences().putString("ModelController.latest_collection_token", token);
    }

    @Override
    public String retrieveOldestItemToken() {
        log.debug("CollectionSyncStore: retrieveOldestItemToken:", Platform.getPreferences().getString(KEY_OLDEST_TOKEN));
        return Platform.getPreferences().getString(KEY_OLDEST_TOKEN);
    }

    @Override
    public int getInitialPageSize(SyncType syncType) {
        // For example, NEW falls to the default branch and gets 20, while UPDATES gets 200.
        switch (syncType) {
            case INITIAL: return initialPageSize;
            case UPDATES:
            case INDIVIDUAL_UPDATE: return updatesPageSize;
            case DELETIONS: return deletionsPageSize;
            default: return initialPageSize;
        }
    }

    @Override
    public int getPageSize(SyncType syncType) {
        switch (syncType) {
            case UPDATES:
            case INDIVIDUAL_UPDATE: return updatesPageSize;
            case DELETIONS: return deletionsPageSize;
            // INITIAL and NEW both land here, so their later pages are 200 items.
            default: return defaultPageSize;
        }
    }
}
