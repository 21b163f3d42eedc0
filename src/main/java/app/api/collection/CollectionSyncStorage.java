/*
 * Declares what a collection sync needs from storage: a stored sync date, the oldest and newest
 * item tokens, per-type page sizes, storing of received pages, and start, finish and error
 * notifications.
 */
package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.exception.CollectionSyncError;

import java.util.List;

public interface CollectionSyncStorage {
    void reset();
    void storeSyncDate(long date);
    void clearSyncState();
    long retrieveSyncDate();
    String retrieveNewestItemToken();
    void storeOldestItemToken(String token);
    void storeNewestItemToken(String token);
    String retrieveOldestItemToken();
    int getInitialPageSize(SyncType type);
    int getPageSize(SyncType type);
    boolean storePage(SyncType type, List<CollectionItem> page);
    void finishSync(SyncType type);
    void onSyncStart(SyncType type);
    void onSyncError(SyncType type, CollectionSyncError error);
}
