package com.mivevex.fanapp.player.cache;

import app.api.collection.CollectionApi;
import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.collection.data.CollectionTrackURLsResponse;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import download.AudioDownload;
import platform.NetworkStatus.ConnectivityEvent;
import platform.NetworkStatus;
import app.player.queue.TrackQueue;
import app.stats.StatsController;
import tasks.BackgroundTask;
import util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AudioCache implements Observer, NetworkStatus.NetworkObserver {
    private static final BCLog log = BCLog.audioCacheLog;

    // Enqueueing of downloads is done on a single thread
    private static final Executor enqueueExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "audiocache-enqueue-thread");
        }
    });

    // Audio downloads run on a pool of five threads
    private static final Executor downloadExecutor = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "audiocache-download-thread");
        }
    });

    /**
     * -1 means no background task is running. The value is static, so it is shared by all
     * instances.
     */
    private static int backgroundTaskId = -1;

    /* default */ final NamedObservable eventNotifier = new NamedObservable("AudioCache");

    // directory for individual track audio files
    private File cacheDir;

    // queue of pending downloads
    private List<Download> pendingDownloads;
    private HashMap<Long, Download> activeDownloads;

    public enum DownloadPermission {
        ALLOWED,
        DENIED_MOBILE_DOWNLOAD,
        DENIED_LIMITED_STORAGE,
        DENIED_NO_STORAGE,
        DENIED_OFFLINE,
        DENIED_ERROR
    }

    public interface DownloadPermissionListener {
        void onDownloadPermission(DownloadPermission permission, CacheItem entry);
    }

    public static class NoOpPermissionListener implements DownloadPermissionListener {
        @Override
        public void onDownloadPermission(DownloadPermission permission, CacheItem entry) {
            // no-op
        }
    }

    // The list of all cache entries, each entry contains download progress and metadata about an object.
    private HashMap<String, CacheItem> cacheEntries;

    // an estimate computed from the size of all queued downloads to use for checking available storage
    private volatile long queuedBytes = 0;

    private boolean storageTestEnabled = false;
    private long storageWarnThreshold = 0;
    private long storageCapThreshold = 0;
    private ConnectivityEvent networkStatus;

    /**
     * 2GiB warn level, 1GiB cap level and 200MiB trimming level, all in bytes.
     */
    private static final long MIN_AVAILABLE_STORAGE_WARN_THRESHOLD = 2048L * 1024 * 1024;
    private static final long MIN_AVAILABLE_STORAGE_CAP_THRESHOLD = 1024L * 1024 * 1024;
    private static final long MIN_AVAILABLE_TRIMMING_THRESHOLD = 200 * 1024 * 1024;

    private static final String ALLOW_MOBILE_DOWNLOADS = "com.mivevex.AudioCache.allowMobileDownloads";

    private static final int DOWNLOAD_MAX_ATTEMPTS = 3;

    public static AudioCache getInstance() {
        return SingletonHolder.instance;
    }

    /* default */ AudioCache() {
    }

    /**
     * Reverses trackFileName: "t42.mp3" gives 42. A name that isn't a number once the first
     * character and ".mp3" are removed throws NumberFormatException.
     */
    private static Long parseTrackId(String name) {
        return Long.parseLong(name.substring(1).replaceFirst(".mp3", ""));
    }

    /**
     * The key is the first character of the type's string form followed by the id. Pending and
     * active downloads name their owners by this key.
     */
    private static String entryKey(CacheItem.CacheItemType type, long id) {
        return type.toString().substring(0,1) + id;
    }

    private static String trackFileName(long trackId) {
        return "t" + trackId + ".mp3";
    }

    /**
     * Returns true if downloads are currently allowed to cellular networks (e.g. 3G/4G).
     * The user can control this from settings.
     */
    public boolean isMobileDownloadAllowed() {
        return Platform.getPreferences().getBoolean(ALLOW_MOBILE_DOWNLOADS, false);
    }

    /**
     * Set true if the app allows downloads over cellular networks (e.g. 3G/4G).
     */
    public void setAllowMobileDownloads(boolean allow) {
        Platform.getPreferences().putBoolean(ALLOW_MOBILE_DOWNLOADS, allow);
    }

    /**
     * Call to enable the cache with the given directory.
     * @param cacheDir full path to a directory an app has permission to read/write and 
     * can be interfaced by the media player.
     */
    public void setupDirectory(String cacheDir) {
        // The collections are created before verifyCacheState and the queued tasks below use them.
        // restoreCacheEntries and trimPlayCacheOnStart are posted to the single enqueue thread, so
        // the trim runs after the entries are restored.
        this.cacheDir = new File(cacheDir);
        if (!this.cacheDir.exists()) {
            // attempt to create the cache directory if it doesn't exist on init
            if (this.cacheDir.mkdirs()) {
                log.debug("AudioCache - setup with directory", cacheDir);
            } else {
                log.info("AudioCache - failed to setup with directory", cacheDir);
            }
        } else {
            log.debug("AudioCache - setup with directory", cacheDir);
        }

        this.activeDownloads = new LinkedHashMap<>();
        this.cacheEntries = new LinkedHashMap<>();
        this.pendingDownloads = new ArrayList<>();

        // verify the cache directory against the audio database
        verifyCacheState(ModelController.getInstance().getAllAudioCachedTracks().keySet());

        restoreCacheEntries();

        // trim the play cache to ensure we have some space to start downloading
        trimPlayCacheOnStart();

        Platform.getNetwork().addObserver(this);
        // networkStatus stays null until this line. isOnline treats null as online.
        this.networkStatus = Platform.getNetwork().getNetworkType();
        Platform.getConfiguration().addObserver(this);
    }

    /**
     *  Returns true if the cache is currently available - requires that a directory is set and
     *  disk storage is not full.
     */
    public boolean isCacheAvailable() {
        return cacheDir != null && !isStorageFull();
    }

    /**
     * Returns the current estimated size of available storage.
     */
    public long getAvailableStorage() {
        if (storageTestEnabled) {
            return Math.max(0, storageCapThreshold - getCacheSize());
        }
        return Platform.getConfiguration().getAvailableBytes() - queuedBytes;
    }

    /**
     * Returns true if the cache can download new media - requires a directory is set, 
     * that disk storage is not full, and we have a connection (don't compute queue space
     * for additional downloads).
     */
    public boolean canDownload() {
        return isCacheAvailable() && isOnline();
    }

    /**
     * Returns the observable that is used to notify observers of all cache events.
     */
    public NamedObservable getNotifier() {
        return this.eventNotifier;
    }

    /**
     * Toggles the cache storage test, which simulates a drop in available storage and
     * a rise of cache size at 200MB to 'warn' (potentially limited storage) and 400MB 
     * to 'cap' (no storage). This tool does not affect, clear or delete any cached files.
     */
    public boolean startStorageTest() {
        if (storageTestEnabled) {
            // complete
            log.info("AudioCache - disabled storage test");
            storageTestEnabled = false;
            return true;
        }

        // don't start the test if we have low or no storage
        if (isStorageLow() || isStorageFull()) {
            return false;
        }

        long size = getCacheSize();
        storageWarnThreshold = size + 200 * 1048576;
        storageCapThreshold = storageWarnThreshold + 200 * 1048576;

        log.info("AudioCache - start storage test, current downloads size: " + StringUtils.formatBytes(size) + 
            ", warn @ " + StringUtils.formatBytes(storageWarnThreshold) + ", cap @ " + StringUtils.formatBytes(storageCapThreshold));
        storageTestEnabled = true;

        return true;
    }

    /**
     * Returns true if test mode has been enabled by calling startStorageTest. 
     */
    public boolean isStorageTestEnabled() {
        return storageTestEnabled;
    }

    /**
     * Returns true if device storage is full (has less available than the minimum download threshold,
     * currently 1GB). The cache is not safe to proceed with any downloads.
     */
    public boolean isStorageFull() {
        if (storageTestEnabled) {
            // storage needs to exceed maximum cache size (~ 400MB) during testing
            return getAvailableStorage() <= 0;
        }
        // storage needs to exceed minimum available (1GB) for the to be deemed cleared
        return getAvailableStorage() <= MIN_AVAILABLE_STORAGE_CAP_THRESHOLD;
    }

    /**
     * Returns true if device storage is low (has less available than the minimum warning
     * threshold, currently 2GB), however the cache can continue downloads and perform auto
     * trimming where appropriate.
     */
    public boolean isStorageLow() {
        if (storageTestEnabled) {
            // storage warning is at 200MB during testing, we need testing to show a cleared warning
            return getAvailableStorage() <= 200L * 1024 * 1024;
        }
        // storage needs to exceed minimum available (2GB) for to be deemed cleared
        return getAvailableStorage() <= MIN_AVAILABLE_STORAGE_WARN_THRESHOLD;
    }


    /**
     * Requests a user download and reports to the listener whether it was allowed. A download is denied when:
     *  -- The device is offline or the track url/size data could not be fetched.
     *  -- The device does not have access to wifi and "allow downloads over cellular" 
     *     has been turned off (call isMobileDownloadAllowed to check).
     *  -- Device storage is full or low.
     * Only an allowed download is enqueued.
     */
    public void requestUserDownload(final CacheItem.CacheItemType type, final long id, final DownloadPermissionListener listener) {
        // Checks run in a fixed order: offline, url/size fetch, mobile permission, then storage.
        // The first denial is reported and nothing is enqueued.
        if (!isOnline()) {
            listener.onDownloadPermission(DownloadPermission.DENIED_OFFLINE, null);
            StatsController.getInstance().recordEvent("download_denied_offline");
        } else {
            final CacheItem item = new CacheItem(type, id);
            traceLog("AudioCache - requested user download of " + type + id + " : " +
                     StringUtils.join(",", item.getRequestTrackIds()));
            new BackgroundTask<CollectionTrackURLsResponse>() {
                @Override
                public CollectionTrackURLsResponse doInBackground() throws MalformedResponseException,
                                                                           NotLoggedInException,
                                                                           ResponseCodeException,
                                                                           InterruptedIOException,
                                                                           ProtocolException {
                    return CollectionApi.getInstance().fetchTrackUrls(item.getRequestTrackIds()).call();
                }

                @Override
                public void onPostExecute(CollectionTrackURLsResponse response) {
                    // Only this callback replaces a null listener with the no-op listener.
                    DownloadPermissionListener l = listener;
                    if (l == null) {
                        l = new NoOpPermissionListener();
                    }
                    if (mThrowable instanceof IOException) {
                        l.onDownloadPermission(DownloadPermission.DENIED_OFFLINE, null);
                        StatsController.getInstance().recordEvent("download_denied_offline");
                    } else if (!item.isDataComplete(response)) {
                        log.error("Audio Cache - error requesting user download, the url/size data is incomplete or missing");
                        l.onDownloadPermission(DownloadPermission.DENIED_ERROR, null);
                        StatsController.getInstance().recordEvent("download_denied_error");
                    } else {
                        item.setTrackAudioSizes(response.getTrackAudioSizes());
                        if (!checkMobileDownloadAllowed(item, l))
                            return;
                        if (!checkStorageAllowed(item, l))
                            return;

                        log.info("Audio Cache - user download approved, enqueueing the download (" + type + id + ")");
                        l.onDownloadPermission(DownloadPermission.ALLOWED, item);
                        // The listener hears ALLOWED before the entry is queued. The queueing
                        // itself happens later on the enqueue thread.
                        enqueueEntry(item);
                        StatsController.getInstance().recordEvent("download_start_audiocache");
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public boolean checkMobileDownloadAllowed(CacheItem item, DownloadPermissionListener listener) {
        if (networkStatus == ConnectivityEvent.Mobile && !isMobileDownloadAllowed()) {
            // deny download if we are on mobile and without the required access
            log.info("Audio Cache - denied user download, mobile downloads over cell are not permitted");
            listener.onDownloadPermission(DownloadPermission.DENIED_MOBILE_DOWNLOAD, item);
            StatsController.getInstance().recordEvent("download_denied_not_on_wifi");
            return false;
        }
        return true;
    }

    /**
     * Full is checked before low, because full storage also counts as low. Either state denies a
     * user download.
     */
    public boolean checkStorageAllowed(CacheItem item, DownloadPermissionListener listener) {
        if (isStorageFull()) {
            // deny download if device storage exceeds capacity
            log.info("Audio Cache - denied user download, app storage is full");
            listener.onDownloadPermission(DownloadPermission.DENIED_NO_STORAGE, item);
            StatsController.getInstance().recordEvent("download_denied_no_storage");
            return false;
        } else if (isStorageLow()) {
            // deny download if device storage is running low
            log.info("Audio Cache - denied user download, app storage is low");
            listener.onDownloadPermission(DownloadPermission.DENIED_LIMITED_STORAGE, item);
            StatsController.getInstance().recordEvent("download_denied_limited_storage");
            return false;
        }
        return true;
    }

    /**
     * Call at user request to remove a user download. The cache entry is removed,
     * its tracks are marked purged and their files are deleted from the local disk.
     */
    public void removeUserDownload(final CacheItem.CacheItemType type, final long id) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                traceLog("AudioCache - remove user download " + type + id);

                ModelController.getInstance().unmarkUserDownload(type, id);

                String entryKey = entryKey(type, id);

                // remove the owner entry from all active tasks
                for (Download task : activeDownloads.values()) {
                    task.removeOwner(entryKey);
                }

                // remove task entries for tracks referenced in the cache entry
                List<Long> removedTrackIds = CacheItem.getTrackIdsFor(type, id);
                detachOwner(removedTrackIds, entryKey);

                // mark and remove tracks from the queue
                markTracksPurged(removedTrackIds);
                deleteTrackFiles(removedTrackIds);
                cacheEntries.remove(entryKey);

                eventNotifier.notifyObservers(CacheEntryEvents.removed(entryKey));
            }
        });
    }

    /**
     * Removes all cached audio
     */
    public void clearAllAsync() {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                clearAllDownloads();
            }
        });
    }

    /**
     * Clears any references to the given track and attempts to delete the associated audio file.
     */
    public void clearTrack(long id) {
        List<Long> tracks = new ArrayList<>(1);
        tracks.add(id);
        clearTracks(tracks);
    }

    /**
     * Marks tracks as purged and clears any references to them in the cache and attempts 
     * to delete associated audio files.
     */
    public void clearTracks(final List<Long> ids) {
        markTracksPurged(ids);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                clearDownloadsOf(ids);
            }
        });

    }

    /**
     * Requeues the tracks of every incomplete cache entry, when a directory is set and the device is online.
     */
    public void resumeUserDownloads() {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (cacheDir == null) {
                    return;
                }

                // don't bother with the following if we're offline or have no cache items
                if (!isOnline() || cacheEntries.isEmpty()) {
                    return;
                }

                log.info("AudioCache - resuming user downloads");

                List<CacheItem> sortedEntries = new ArrayList<>(cacheEntries.values());
                Collections.sort(sortedEntries, CacheItem.comparator());

                for (CacheItem cacheItem : sortedEntries) {
                    if (cacheItem.isComplete()) {
                        continue;
                    }

                    // add all incomplete or interrupted downloads for the cache entry
                    List<Long> downloadTrackIds =  cacheItem.getTrackIds();
                    addToQueue(downloadTrackIds, false, cacheItem.getKey());
                }
            }
        });
    }

    /**
     * Starts a download of track audio right away, taking it out of the pending queue if it was queued.
     */
    public void downloadImmediately(final long trackId) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                traceLog("AudioCache - downloading " + trackId + " immediately");
                startDownload(trackId);
            }
        });
    }

    /**
     * Marks the entry as a user download, stores it and queues its tracks for download.
     */
    public void enqueueEntry(final CacheItem cacheEntry) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long timestamp = ModelController.getInstance().markUserDownload(cacheEntry.getType(), cacheEntry.getId());
                cacheEntry.setTimestamp(timestamp);
                cacheEntries.put(cacheEntry.getKey(), cacheEntry);
                eventNotifier.notifyObservers(CacheEntryEvents.added(cacheEntry.getKey()));
                addToQueue(cacheEntry.getTrackIds(), false, cacheEntry.getKey());
            }
        });
    }

    /**
     * The ids are copied before the hand-off, so later changes by the caller don't affect the
     * queued work. These downloads have no owner, making them play-cache downloads.
     */
    public void enqueueAtHead(final List<Long> trackIds) {
        traceLog("AudioCache - enqueueing (" + trackIds.size() + ") tracks at head of the queue : " + StringUtils.join(",", trackIds));
        final List<Long> ids = new ArrayList<>(trackIds);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                addToQueue(ids, true, null);
            }
        });
    }


    public void releaseTrack(Long track) {
        List<Long> releaseList = new ArrayList<>(1);
        releaseList.add(track);
        releaseTracks(releaseList);
    }

    /**
     * Releasing drops only pending downloads without owners. Tracks an entry still wants stay
     * queued.
     */
    public void releaseTracks(List<Long> tracks) {
        final List<Long> releaseList = new ArrayList<>(tracks);
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                detachOwner(releaseList, null);
            }
        });
    }

    public boolean isTrackCached(long trackId) {
        return ModelController.getInstance().isTrackCached(trackId);
    }

    public long getCacheSize() {
        return ModelController.getInstance().getUserDownloadsSize();
    }

    public int getEntryCount() {
        return cacheEntries.size();
    }

    public CacheItem getEntry(CacheItem.CacheItemType type, long id) {
        CacheItem entry = null;
        if (type != null) {
            entry = getEntryByKey(entryKey(type, id));
        }
        return entry;
    }

    public CacheItem getEntryByKey(String key) {
        return cacheEntries.get(key);
    }

    public boolean hasEntry(String key) {
        return (cacheEntries.get(key) != null);
    }

    /**
     * Returns the file for the given track in the cache directory, creating an empty file if none exists.
     * Returns null if there is no cache directory or an exception occurs.
     */
    public File fileForTrack(long trackId) {
        // An empty file is created if none exists. A failed createNewFile is only logged, and the
        // File is still returned.
        if (cacheDir == null) {
            log.error("AudioCache - file creation failed to find cache directory");
            return null;
        }

        File file;
        try {
            file = new File(cacheDir, trackFileName(trackId));
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    log.debug("AudioCache - fileForTrack - failed to create a new file");
                }
            } else {
                traceLog("AudioCache - fileForTrack - existing file found");
            }
        }
        catch (Exception e) {
            log.error("AudioCache - fileForTrack: exception " + e);
            return null;
        }

        return file;
    }

    private void onQueueChanged() {
    }

    // trace logging is disabled
    private void traceLog(String message) {
    }

    private void markTracksPurged(List<Long> trackIds) {
        ModelController.getInstance().markTrackAudioPurged(trackIds);
        eventNotifier.notifyObservers(CacheEvent.tracksPurged(trackIds));
    }

    private void trimPlayCache(final boolean forUserDownload, final long neededBytes) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<Long> purgedEntries = new ArrayList<Long>();

                // we'll trim tracks until we have space to fit the download
                while (!canFit(forUserDownload, neededBytes)) {
                    log.debug("AudioCache - need to free " + StringUtils.formatBytes(neededBytes) + " from play-cache storage");
                    // get the list of trimmable play-cache candidates
                    List<Long> purgeCandidates = new ArrayList<>(ModelController.getInstance().getAudioCachePurgeCandidates());

                    // don't purge tracks near the current queue position
                    TrackQueue queue = PlayerController.getInstance().getQueue();
                    // Tracks near the current queue position, and tracks still downloading, are
                    // never trimmed.
                    List<Long> neighbors = queue == null ? null : queue.getNeighborTrackIds(10, 10);
                    if (neighbors != null && !neighbors.isEmpty()) {
                        purgeCandidates.removeAll(neighbors);
                    }

                    // don't trim anything being downloaded
                    for (Download download : activeDownloads.values()) {
                        purgeCandidates.remove(download.getTrackId());
                    }

                    if (purgeCandidates.isEmpty()) {
                        log.debug("AudioCache - failed to free space from play-cache tracks, storage is critically low");
                        // The early return skips the summary notification below. Each purged batch
                        // was already announced by markTracksPurged.
                        return;
                    }

                    // purge each track and cancel any active downloads
                    markTracksPurged(purgeCandidates);
                    clearDownloadsOf(purgeCandidates);

                    purgedEntries.addAll(purgeCandidates);
                }

                if (!purgedEntries.isEmpty()) {
                    long cacheSize = ModelController.getInstance().getTotalCacheSize();
                    log.debug("AudioCache - purged " + purgedEntries.size() + " tracks. " +
                            "Current cache size: " + StringUtils.formatBytes(cacheSize));
                    eventNotifier.notifyObservers(CacheEvent.tracksPurged(purgedEntries));
                }
            }
        });
    }

    /**
     * Called on app startup to trim the play cache.
     */
    private void trimPlayCacheOnStart() {
        // we need some storage to start downloading
        long neededStorage = MIN_AVAILABLE_TRIMMING_THRESHOLD;
        log.info("AudioCache - trimming play-cache storage to " + StringUtils.formatBytes(neededStorage));
        trimPlayCache(false, 0);
    }

    private boolean isOnline() {
        return this.networkStatus != ConnectivityEvent.Offline;
    }

    /**
     * User downloads must leave at least 1GB after the additional bytes. The play cache, meaning
     * total cache minus user downloads, must stay within 200MB. Example: 350MB total with 200MB of
     * user downloads is a 150MB play cache; adding 40MB gives 190MB, which fits, while adding 60MB
     * does not.
     */
    private boolean canFit(boolean forUserDownload, long additionalBytes) {
        boolean result;
        ModelController model = ModelController.getInstance();
        if (forUserDownload) {
            long minCapacity = MIN_AVAILABLE_STORAGE_CAP_THRESHOLD;
            result = Platform.getConfiguration().getAvailableBytes() - additionalBytes >= minCapacity;
        } else {
            long playCacheMax = 200L * 1048576;
            long userDownloadsSize = model.getUserDownloadsSize();
            long currentPlayCacheSize = model.getTotalCacheSize() - userDownloadsSize;
            long toAdd = additionalBytes;
            result = currentPlayCacheSize + toAdd <= playCacheMax;
        }
        return result;
    }

    /**
     * Active downloads add their reported total. Pending ones add the size that their first
     * owner's entry records. Owner-less pending downloads, such as play-cache prefetches, add
     * nothing.
     */
    private long computeQueuedBytes() {
        long bytes = 0;
        for (Download t : activeDownloads.values()) {
            bytes += t.totalBytes;
        }
        for (Download t : pendingDownloads) {
            if (!t.getOwners().isEmpty()) {
                CacheItem entry = getEntryByKey(t.getOwners().iterator().next());
                if (entry != null) {
                    bytes += entry.getSizeOf(t.getTrackId());
                }
            }
        }
        return bytes;
    }

    /**
     * Only an existing entry is rebuilt. Its key is detached from every download and re-added
     * through addToQueue, so owners match the new item's tracks. The timestamp is in seconds.
     */
    public void addCacheEntry(final CacheItem.CacheItemType type, final long id) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String key = entryKey(type, id);
                // only an existing entry is replaced
                if (cacheEntries.get(key) == null) {
                    return;
                }
                // remove the entry as owner from all active and pending downloads
                for (Download queuedDownload : activeDownloads.values()) {
                    queuedDownload.removeOwner(key);
                }
                for (Download download : pendingDownloads) {
                    download.removeOwner(key);
                }

                CacheItem item = new CacheItem(type, id);
                item.setTimestamp(System.currentTimeMillis() / 1000);
                cacheEntries.put(key, item);

                if (!item.isComplete()) {
                    List<Long> ids = item.getTrackIds();
                    addToQueue(ids, false, item.getKey());
                }
            }
        });
    }

    /**
     * Cancels all work and rebuilds entries and the queue from the model. Tracks shared by several
     * entries end up as one Download with several owners.
     */
    public void restoreCacheEntries() {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {

                // cancel any active tasks
                for (Download queuedDownload : activeDownloads.values()) {
                    queuedDownload.cancel();
                }

                activeDownloads.clear();
                pendingDownloads.clear();
                cacheEntries.clear();

                List<CacheItem> entries = ModelController.getInstance().getUserDownloadedItems();

                for (CacheItem entry : entries) {
                    cacheEntries.put(entry.getKey(), entry);

                    if (!entry.isComplete()) {
                        // Add each entry track and keep track of the owner,
                        // the queue will enforce uniqueness and combine tracks from possible multiple owners
                        List<Long> ids = entry.getTrackIds();
                        addToQueue(ids, false, entry.getKey());
                    }
                }
            }
        });
    }

    /**
     * Cancels and dequeues any downloads of the provided trackIds and
     * attempts to delete the referenced audio files from the cache directory.
     */
    private void clearDownloadsOf(List<Long> trackIds) {
        log.debug("AudioCache - clearDownloads for " + trackIds.size() + " track(s)");
        if (cacheDir == null) {
            log.warn("AudioCache - failed to clear downloads, no directory");
            return;
        }

        traceLog("AudioCache - dequeue from tracks");
        Download download;
        for (Long id : trackIds) {
            download = activeDownloads.get(id);
            if (download != null) {
                download.cancel();
                activeDownloads.remove(id);
            }
            pendingDownloads.remove(new Download(id));
        }

        deleteTrackFiles(trackIds);
    }

    /**
     * Passing an empty set to verifyCacheState deletes every file in the cache directory.
     */
    private void clearAllDownloads() {
        if (cacheDir == null) {
            return;
        }

        log.debug("AudioCache - clearing all");

        for (Download t : activeDownloads.values()) {
            t.cancel();
        }

        activeDownloads.clear();
        pendingDownloads.clear();
        cacheEntries.clear();
        verifyCacheState(new HashSet<Long>());
        ModelController.getInstance().clearUserDownloads();
        eventNotifier.notifyObservers(CacheEvent.cleared());
        onQueueChanged();
    }

    /**
     * Deletes all cached audio files referenced by trackIds.
     */
    private void deleteTrackFiles(List<Long> trackIds) {
        // Runs on the enqueue thread. It scans the whole directory rather than building file names
        // from the ids.
        try {
            // check and remove any existing files for track in question
            File[] fileList = cacheDir.listFiles();
            boolean deleted;
            Long id;
            if (fileList != null) {
                String name;
                traceLog("AudioCache - deleteFiles - found " + fileList.length + " files");
                for (File f : fileList) {
                
                    name = f.getName();
                    id = parseTrackId(name);
                    traceLog("AudioCache - deleteFiles - testing id " + id + " for file " + name);

                    if (trackIds.contains(id)) {
                        deleted = f.delete();
                        if (deleted) {
                            log.info("AudioCache - deleteFiles - found and deleted audio for ", id, " in file ", name);
                        } else {
                            log.warn("AudioCache - deleteFiles - failed to delete audio for ", id, " in file ", f);
                        }
                    }
                }


                StatsController.getInstance().recordEvent("cache_clear_track");
            }
        } catch (RuntimeException e) {
            log.error(e, "AudioCache - deleteFiles - exception deleting audio files");
        }
    }

    /**
     * Pending downloads left with no owner are dropped; active downloads are untouched. With a
     * null owner, removeOwner does nothing, so only downloads that already had no owner are
     * removed. Owned ones stay queued.
     */
    private void detachOwner(List<Long> trackIds, String owner) {
        Download download;
        int index;
        // remove specific tracks from the queue
        for (long id: trackIds) {
            index = pendingDownloads.indexOf(new Download(id));
            if (index >= 0) {
                download = pendingDownloads.get(index);
                download.removeOwner(owner);
                if (!download.hasOwnerEntries()) {
                    pendingDownloads.remove(index);
                }
            }
        }

        onQueueChanged();
        processQueue();
    }

    /**
     * Drops the whole request when the cache can't download (no directory, storage full or
     * offline) or when the list is empty. Already-cached tracks are skipped. Tracks already active
     * or queued only gain the new owner, so one Download serves every entry that shares the track.
     */
    private void addToQueue(List<Long> downloadTrackIds, boolean priorityPlacement, String ownerKey) {
        if (!canDownload() || downloadTrackIds.isEmpty()) {
            return;
        }

        Download download;

        // track newly added items to see if they should be added to the queue or placed at head, see below
        ArrayList<Download> toAdd = new ArrayList<Download>();
        for (long trackId : downloadTrackIds) {
            // can skip this track on the queue
            if (isTrackCached(trackId)) {
                traceLog("AudioCache - skipped queueing of " + trackId + ", track is already cached");
                continue;
            }

            // check if the track is already downloading
            download = activeDownloads.get(trackId);
            if (download != null) {
                // update owner and return, nothing left to do
                download.addOwner(ownerKey);
                traceLog("AudioCache - skipped queueing of " + trackId + ", track is already downloading");
                continue;
            }

            // check the queue
            int idx = pendingDownloads.indexOf(new Download(trackId));

            if (idx >= 0) {
                // track is already queued (note: we should add the new owner entry in case of a conflict,
                // otherwise the track might get removed premature from the queue
                traceLog("AudioCache - track " + trackId + " was already added to the queue");

                download = pendingDownloads.get(idx);
                download.addOwner(ownerKey);

                // With priority placement a queued track is taken out and re-added at the head
                // together with the new ones, in the order given.
                if (priorityPlacement) {
                    pendingDownloads.remove(idx);
                    toAdd.add(download);
                }

                // track exists, but keep processing other tracks
                continue;
            }

            traceLog("AudioCache - enqueued track " + trackId);
            toAdd.add(new Download(trackId, ownerKey));
        }

        // place new items at the head for priority placement, otherwise at the end
        if (toAdd.size() > 0) {
            if (priorityPlacement) {
                // Inserted as one block at index 0, so the given order is kept ahead of the older
                // queue.
                pendingDownloads.addAll(0, toAdd);
            } else {
                traceLog("AudioCache - added " + toAdd.size() + " tracks to the queue");
                pendingDownloads.addAll(toAdd);
            }
        }

        onQueueChanged();
        processQueue();
    }

    /**
     * Forces a download to start, taking it out of the pending queue if it is there.
     */
    private void startDownload(long trackId) {
        // The track is taken out of the queue even when it is already cached or active, in which
        // case nothing starts. A freshly created Download has no owners and so downloads at
        // standard quality.
        Download source;
        int idx = pendingDownloads.indexOf(new Download(trackId));
        if (idx >= 0) {
            source = pendingDownloads.get(idx);
            pendingDownloads.remove(idx);
        } else {
            // we don't have a reference to the original download, create a new one
            source = new Download(trackId);
        }
        if (!isTrackCached(trackId) && activeDownloads.get(trackId) == null) {
            executeDownload(source);
        }
    }

    /**
     * The cached check is repeated here because the track may have finished through another
     * download after it was queued.
     */
    private void executeDownload(Download source) {
        // check if the track has been cached (this is done to handle potential race conditions)
        if (ModelController.getInstance().isTrackCached(source.getTrackId())) {
            log.info("AudioCache - skipping download of " + source.getTrackId() + ", track is already cached");
            processQueue();
            return;
        }

        File file = fileForTrack(source.getTrackId());
        if (file == null) {
            log.info("AudioCache - skipping download of " + source.getTrackId() + ", failed to generate file");
            processQueue();
            return;
        }

        // check available urls from model controller
        ModelController.TrackStreamUrls model = ModelController.getInstance().getTrackUrls(source.getTrackId());
        // Hq audio is chosen only for downloads owned by a cache entry, and only when the model
        // has an hq url. Owner-less (play-cache) downloads always use the standard url.
        boolean useHQTrack = source.hasOwnerEntries();

        String url = null;

        if (model == null) {
            log.warn("AudioCache - missing track info for " + source.getTrackId() + ", will attempt to request new urls");
        } else {
            // update the hq selection based on model data and construct the url
            boolean hasHq = model.getHqAudioURL() != null;
            useHQTrack = useHQTrack && hasHq;
            url = useHQTrack ? model.getHqAudioURL() : model.getAudioURL();
        }

        // set the file and begin the request on the download pool

        source.setSource(file, useHQTrack, url);

        // It must be registered as active before it goes to the pool. processQueue then treats it
        // as running and won't start another.
        activeDownloads.put(source.getTrackId(), source);

        downloadExecutor.execute(source);
    }

    /**
     * Removes finished downloads, then starts at most one pending download. It returns while any
     * download is still active, so the queue feeds one download at a time. Downloads started by
     * downloadImmediately or by retries run beside it on the five-thread pool.
     */
    private void processQueue() {
        // search for completed or canceled downloads
        List<Long> removedDownloads = new ArrayList<>();
        for (Download download : activeDownloads.values()) {
            if (download.isDone()) {
                removedDownloads.add(download.getTrackId());
            }
        }

        activeDownloads.keySet().removeAll(removedDownloads);

        // While a download is active, or with no directory, or offline, the queued-bytes estimate
        // is reset to zero and nothing new starts.
        if (cacheDir == null || !isOnline() || !activeDownloads.isEmpty()) {
            queuedBytes = 0;
            return;
        }

        // if we have an empty pending queue, remove any background tasks and return
        if (pendingDownloads.isEmpty()) {
            if (backgroundTaskId != -1) {
                log.info("AudioCache - finished downloads, ending background task");
                stopBackgroundTask();
            }
            return;
        }

        // if we haven't already, start a background task
        if (backgroundTaskId == -1) {
            log.info("AudioCache - Starting background task to process downloads");
            backgroundTaskId = Platform.getDispatcher().startTask("AudioCacheBGTask", this);
        }

        // The head is removed before it runs. The estimate is recomputed afterwards, so it
        // includes the download just moved into activeDownloads.
        Download source = pendingDownloads.remove(0);
        executeDownload(source);
        queuedBytes = computeQueuedBytes();
    }

    private void stopBackgroundTask() {
        Platform.getDispatcher().stopTask(backgroundTaskId);
        backgroundTaskId = -1;
    }

    /**
     * Redundant connectivity events are ignored. Mobile resumes or pauses depending on the user
     * setting. A session change from the configuration resumes user downloads.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ConnectivityEvent) {
            ConnectivityEvent event = (ConnectivityEvent)arg;

            // ignore redundant events
            if (networkStatus == event) {
                return;
            }

            this.networkStatus = event;

            switch (event) {
                case Offline:
                    // if we go from a stable connection to offline, pause all tasks
                    pauseDownloads(CacheItem.DownloadError.OFFLINE);
                    break;

                case Mobile:
                    if (isMobileDownloadAllowed()) {
                        // if we are using cellular and downloads over cellular are allowed
                        // resume all downloads
                        resumeUserDownloads();
                    } else {
                        // else if we are using a cellular connection and downloads over cellular
                        // are not allowed pause all downloads
                        pauseDownloads(CacheItem.DownloadError.MOBILE_PERMISSION);
                    }
                    break;

                case Wifi:
                    // resume any download tasks
                    resumeUserDownloads();
                    break;
            }
        }
        else if (arg instanceof Configuration.UserSession) {
            resumeUserDownloads();
        }
    }

    /**
     * Pending downloads are discarded, not kept. resumeUserDownloads rebuilds the queue only from
     * incomplete cache entries, so owner-less play-cache downloads are not restored.
     */
    private void pauseDownloads(final CacheItem.DownloadError pauseError) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.info("AudioCache - pausing downloads");

                for (Download download : activeDownloads.values()) {
                    traceLog("AudioCache - pause - canceling active download for " + download.getTrackId());
                    download.cancel();
                }

                activeDownloads.clear();
                pendingDownloads.clear();

                // mark incomplete cache items paused with an error, resuming is handled on the
                // network change event, where resumeUserDownloads is called
                for (CacheItem item : cacheEntries.values()) {
                    if (!item.isComplete()) {
                        item.pause(pauseError);
                    }
                }

                if (backgroundTaskId != -1) {
                    log.info("AudioCache - paused downloads, ending background task");
                    stopBackgroundTask();
                }
            }
        });
    }

    /**
     * Used for testing to force fail the user download for a given type/id.
     */
    public void failUserDownload(final CacheItem.CacheItemType type, final long id) {
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("AudioCache - (debug) failing user download " + type + id);
                String entryKey = entryKey(type, id);

                // A download shared with another entry keeps running; only downloads owned solely
                // by this entry are canceled.
                for (Download task : activeDownloads.values()) {
                    Set<String> owners = task.getOwners();
                    // Avoid canceling downloads that have multiple owners
                    if (owners.size() == 1 && owners.contains(entryKey)) {
                        traceLog("AudioCache - canceling download for " + task.getTrackId());
                        task.cancel();
                    }
                }

                List<Long> removedTrackIds = CacheItem.getTrackIdsFor(type, id);
                detachOwner(removedTrackIds, entryKey);

                CacheItem entry = cacheEntries.get(entryKey);
                if (entry != null) {
                    entry.fail("DEBUG - forced failure.");
                }

                eventNotifier.notifyObservers(CacheEntryEvents.failed(entryKey, "DEBUG - forced failure."));
            }
        });
    }

    public class Download implements Runnable, Observer, TrackUrlsCallback {
        private final BCLog log = BCLog.audioCacheLog;

        private final long trackId;
        private final Set<String> owners;
        private File file;
        private AudioDownload request;
        private boolean useHqAudio;
        private String url;
        private int attempts = 0;

        // helper flag to check if we have made a url request per download call
        private boolean urlRequested = false;

        // informs the queue that a download has been manually canceled
        private boolean canceled = false;
        // informs the queue that a download has finished or was aborted
        private boolean finished = false;

        // total size reported by the download
        private long totalBytes;
        // bytes downloaded so far
        private long downloadedBytes;
        private boolean progressStarted = false;

        public Download(long trackId) {
            this.trackId = trackId;
            this.owners = new HashSet<>();
        }

        public Download(long trackId, String entryKey) {
            this.trackId = trackId;
            this.owners = new HashSet<>();
            if (entryKey != null)
                this.owners.add(entryKey);
        }

        /**
         * The observer is removed before cancelling, so no progress is applied after cancel.
         */
        public void cancel() {
            traceLog("AudioCache.Download - canceled " + trackId);
            canceled = true;
            if (request != null) {
                request.getObservable().deleteObserver(this);
                request.cancel();
            }
        }

        /**
         * Equality and hash use only the track id. This lets a bare new Download(id) serve as a
         * probe for indexOf and remove on pendingDownloads, whatever owners or state the stored
         * instance has.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Download download = (Download) o;
            return trackId == download.trackId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(trackId);
        }

        public long getTrackId() {
            return trackId;
        }

        public Set<String> getOwners() {
            return owners;
        }

        public boolean hasOwnerEntries() {
            return !owners.isEmpty();
        }

        public void addOwner(String entryKey) {
            if (entryKey != null)
                this.owners.add(entryKey);
        }

        public void removeOwner(String entryKey) {
            if (entryKey != null)
                this.owners.remove(entryKey);
        }

        public boolean isDone() {
            return (canceled || finished);
        }

        public void setSource(File file, boolean useHQTrack, String url) {
            this.file = file;
            this.useHqAudio = useHQTrack;
            this.url = url;
        }

        /**
         * Called when a url refresh finishes. The download reruns on the pool with the new url,
         * unless it was canceled in the meantime.
         */
        @Override
        public void onTrackUrls(Map<Long, CollectionTrackURLInfo> trackURLInfos, Throwable mThrowable) {
            if (canceled) {
                return;
            }
            String destinationUrl = null;
            if (mThrowable != null) {
                log.error(mThrowable, "AudioCache.Download - there was an error requesting urls for track "+ trackId);
            } else if (trackURLInfos != null) {
                CollectionTrackURLInfo trackURLInfo = trackURLInfos.get(trackId);
                if (trackURLInfo != null) {
                    destinationUrl = useHqAudio ? trackURLInfo.getHqAudioURL() : trackURLInfo.getAudioURL();

                    // if we are expecting a high quality track and the hq URL is null
                    // and we don't have any downloaded audio, fall back on the standard mp3 stream
                    if (useHqAudio && destinationUrl == null && downloadedBytes == 0) {
                        destinationUrl = trackURLInfo.getAudioURL();
                        // update the track source preference for potential retry
                        useHqAudio = false;
                    }
                }
            }
            // Covers a request error, a missing map and a track id absent from the response. All
            // three end the download through onDownloadError.
            if (destinationUrl == null) {
                // for cases where the refresh fails, we should abort the download
                log.error("AudioCache.Download - url refresh failed, aborting download");
                abortDownload();
                onDownloadError(trackId, new URLRefreshFailureException(), owners);
            } else {
                url = destinationUrl;
                retryDownload(this);
            }
        }

        /**
         * Runs the download again until the maximum number of attempts is reached, then fails it.
         */
        private void retryOrFail(Exception e) {
            // attempts starts at 0, so three retries are allowed before the failure is reported.
            if (this.attempts < DOWNLOAD_MAX_ATTEMPTS) {
                this.attempts++;
                stopObserving();
                retryDownload(this);
            } else if (abortDownload()) {
                onDownloadError(trackId, e, owners);
                StatsController.getInstance().recordEvent("download_failed");
            }
        }

        /**
         * Marks the download finished, so isDone() is true and processQueue drops it. It returns
         * whether a request was still attached.
         */
        private boolean abortDownload() {
            finished = true;
            file = null;

            if (request != null) {
                request.getObservable().deleteObserver(this);
                request = null;
                return true;
            }
            return false;
        }

        private void stopObserving() {
            if (request != null) {
                request.getObservable().deleteObserver(this);
            }
        }

        /**
         * Detaches from the current request before asking for urls, so progress from the old
         * request stops updating this download.
         */
        public void requestFreshUrls() {
            // update state to indicate we have already requested urls for this download -
            // in the case they result in a high quality audio track that later fails as a 403 etc,
            // we should give up on making further requests on the next retry if the result produces the same high quality audio
            // result and just try to download the audio and fail the download. if on the other hand the 
            // subsequent request returns a standard audio url in place of high quality, we can download a the safer
            // standard mp3.
            this.urlRequested = true;

            stopObserving();

            traceLog("AudioCache.Download - obtaining fresh urls for " + trackId);
            requestTrackUrls(Collections.singletonList(trackId), this);
        }

        @Override
        public void run() {
            if (canceled) {
                return;
            }
            // A null url comes from executeDownload when the model had no stream urls for the
            // track. The url request replaces this run; onTrackUrls schedules the next one.
            if (url == null) {
                // no url is known for the track, request urls here
                log.debug("AudioCache.Download - no url for download, requesting track urls");
                requestFreshUrls();
                return;
            }

            // Every pass through run() counts as one attempt. With DOWNLOAD_MAX_ATTEMPTS at 3, a
            // track that keeps failing runs four times: attempts goes 0, 1, 2, 3, and the fourth
            // failure aborts it.
            traceLog("AudioCache.Download - (attempt " + attempts + ") download url: " + url);
            URL requestUrl;

            try {
                requestUrl = new URL(url);
            } catch (MalformedURLException e) {
                abortDownload();
                onDownloadError(trackId, e, owners);
                return;
            }

            request = API.getInstance().downloadAudio(requestUrl, this.file);
            request.getObservable().addObserver(this);

            try {
                // linear incremental back off
                if (this.attempts > 0) {
                    // The delay grows linearly with the attempt count: 0 ms on the first run, then
                    // 1000, 2000 and 3000 ms on the retries.
                    long delay = this.attempts * 1000L;
                    traceLog("AudioCache.Download - delaying retry (" + attempts + ") of download " + delay + " ms");
                    Thread.sleep(delay);
                }
                onDownloadStarted(trackId, owners);

                // Blocks the pool thread until the transfer ends. Progress arrives meanwhile
                // through update() from the request's observable.
                request.call();

                // force bytes downloaded to == total bytes once the request has finished
                downloadedBytes = totalBytes;

                // abortDownload returns true only while a request is still attached, and it
                // detaches that request. Completion or failure is therefore reported at most once
                // per request.
                if (abortDownload())
                    onDownloadCompleted(trackId, totalBytes, useHqAudio, owners);

            } catch (ResponseCodeException urlExpired) {
                int responseCode = urlExpired.getResponseCode();
                // 400, 403 and 410 are treated as an expired url. These codes take the url-refresh
                // path instead of counting an attempt. Once urlRequested is set, this branch
                // requests nothing further.
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_GONE) {
                    // in all three cases we'll want to retry with a fresh url, otherwise treat the response
                    // as a normal error

                    // Only make a new url refresh request if we haven't already
                    if (!urlRequested) {
                        log.debug("AudioCache.Download - download url expired, requesting fresh urls");
                        requestFreshUrls();
                    } else {
                        retryOrFail(urlExpired);
                    }
                } else if (attempts == DOWNLOAD_MAX_ATTEMPTS && useHqAudio && downloadedBytes == 0 && !urlRequested) {

                    // have we made it all the way to our final retry?
                    // do we still have no bytes downloaded?
                    // are we looking for an hq file?
                    // have we not already asked for fresh urls on this attempt?
                    // ok, lets get some fresh urls and try one last time to downgrade the quality to save
                    // something instead of nothing.
                    log.debug("AudioCache.Download - attempting to downgrade url for final download retry");
                    useHqAudio = false;
                    requestFreshUrls();
                } else {
                    // treat non-url expiry codes normally (download errors or server error)
                    retryOrFail(urlExpired);
                }
            } catch (InterruptedIOException | InterruptedException requestIntercepted) {
                // handle timeouts as normal errors
                log.error(requestIntercepted, "AudioCache.Download - error, download interrupted");
                retryOrFail(requestIntercepted);
            } catch (IllegalStateException | IOException | HttpRequestException reqException) {
                log.error(reqException, "AudioCache.Download - error, request failed");
                retryOrFail(reqException);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            if (isDone())
                return;
            if (arg instanceof AudioDownload.DownloadProgress) {
                AudioDownload.DownloadProgress progress = (AudioDownload.DownloadProgress) arg;
                downloadedBytes = progress.getDownloadedBytes();
                // the total is never less than the bytes downloaded so far
                totalBytes = Math.max(downloadedBytes, progress.getTotalBytes());

                // once we receive a valid byte count we trigger a trim on the play cache to
                // make room for the download
                if (!progressStarted && totalBytes > 0) {
                    progressStarted = true;
                    trimPlayCache(hasOwnerEntries(), totalBytes);
                }
                onDownloadProgress(trackId, downloadedBytes, totalBytes, owners);
            }
        }

        public class URLRefreshFailureException extends Exception { }
    }

    /**
     * Files whose id is not in trackIds are deleted, and ids in trackIds without a file are marked
     * purged. An empty directory marks all audio purged and returns. An empty set deletes every
     * file and also marks all audio purged.
     */
    private void verifyCacheState(Set<Long> trackIds) {
        
        log.info("AudioCache - verifying cache state");

        if (cacheDir == null) {
            log.warn("AudioCache - no directory to verify");
            return;
        }

        try {
            int deleteCount = 0;
            Set<Long> filesFound = new HashSet<>();

            File[] files = cacheDir.listFiles();

            if (files == null || files.length == 0) {
                // no files found, mark tracks purged
                traceLog("AudioCache - no files found, marking all audio purged");
                ModelController.getInstance().markAllAudioPurged();
                return;
            }

            Long id;
            String name;
            traceLog("AudioCache - verify - found " + files.length + " files");
            for (File file : files) {
                name = file.getName();
                // A file name that doesn't parse throws NumberFormatException. The
                // RuntimeException handler below catches it and ends the scan at that file.
                id = parseTrackId(name);
                filesFound.add(id);

                traceLog("AudioCache - testing id " + id + " for file " + name);
                boolean validInDb = trackIds.contains(id);

                if (validInDb) {
                    traceLog("AudioCache - keeping cached track " + id + " in file " + name);
                } else {
                    // does not exist in the DB, delete the file
                    if (file.delete()) {
                        deleteCount++;
                        log.info("AudioCache - found and deleted audio for ", id, "in file", name);
                    } else {
                        log.warn("AudioCache - failed to delete audio for ", id, "in file", file);
                    }
                }
            }

            if (deleteCount > 0) {
                log.debug("AudioCache - deleted", deleteCount, "extraneous files");
            } else {
                traceLog("AudioCache - no extraneous files found");
            }

            // mark database tracks whose files are missing as purged
            if (trackIds.isEmpty()) {
                // no db entries, mark all audio as purged
                traceLog("AudioCache - marking all audio purged");
                ModelController.getInstance().markAllAudioPurged();
            } else {
                // search the database audio collection for tracks we don't have files for
                Set<Long> deletedTracks = new HashSet<>(trackIds);
                deletedTracks.removeAll(filesFound);
                if (deletedTracks.size() > 0) {
                    traceLog("AudioCache - audio was missing for " + deletedTracks.size() + ", marking audio purged");
                    ModelController.getInstance().markTrackAudioPurged(new ArrayList<>(deletedTracks));
                } else {
                    traceLog("AudioCache - no cache entries missing files");
                }
            }

        } catch (RuntimeException e) {
            log.error(e, "AudioCache - exception verifying cache state");
        }
    }

    public void requestTrackUrls(final List<Long> trackIds, final TrackUrlsCallback callback) {
        new BackgroundTask<CollectionTrackURLsResponse>() {
            @Override
            public CollectionTrackURLsResponse doInBackground() throws MalformedResponseException,
                                                                       NotLoggedInException,
                                                                       ResponseCodeException,
                                                                       InterruptedIOException,
                                                                       ProtocolException {
                return CollectionApi.getInstance().fetchTrackUrls(trackIds).call();
            }

            @Override
            public void onPostExecute(CollectionTrackURLsResponse response) {
                // On an error the callback gets a null map together with the throwable. Returned
                // urls are stored in the model after the callback runs, so a retry started from
                // the callback relies on the url passed to it.
                Map<Long, CollectionTrackURLInfo> result =
                    response == null ? null : response.getTrackURLInfos();

                if (callback != null) {
                    callback.onTrackUrls(mThrowable == null ? result : null, mThrowable);
                }

                if (result != null) {
                    // update cached model data
                    for (Long id : result.keySet()) {
                        ModelController.getInstance().storeTrackUrls(id, result.get(id));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Callback for track url requests.
    public interface TrackUrlsCallback {
        void onTrackUrls(Map<Long, CollectionTrackURLInfo> urls, Throwable error);
    }

    private void onDownloadProgress(long trackId, long downloadedBytes, long totalBytes, Set<String> entryKeys) {
        traceLog("AudioCache.Download - download progressed for " + trackId + " (" + downloadedBytes + "/" + totalBytes + ")");
        for (String entryKey : entryKeys) {
            CacheItem entry = cacheEntries.get(entryKey);
            if (entry != null) {
                // Double division: when both counts are 0 the ratio is NaN rather than an
                // exception.
                double progress = (double)downloadedBytes / totalBytes;
                if (entry.updateProgress(trackId, progress)) {
                    eventNotifier.notifyObservers(CacheEntryEvents.progressed(entryKey, entry));
                }
            }
        }
        eventNotifier.notifyObservers(CacheEvent.downloadProgress(trackId, downloadedBytes, totalBytes));
    }

    // Runs the download again on the download pool unless it was canceled.
    private void retryDownload(Download download) {
        if (download != null && !download.canceled) {
            traceLog("AudioCache.Download - retrying download for " + download.getTrackId());
            downloadExecutor.execute(download);
        }
    }

    private void onDownloadStarted(long trackId, Set<String> entryKeys) {
        log.debug("AudioCache.Download - download started for " + trackId);
        for (String entryKey : entryKeys) {
            CacheItem entry = cacheEntries.get(entryKey);
            if (entry != null && entry.hasStarted()) {
                eventNotifier.notifyObservers(CacheEntryEvents.started(entryKey));
            }
        }
        eventNotifier.notifyObservers(CacheEvent.downloadStarted(trackId));
    }

    private void onDownloadError(long trackId, Exception e, Set<String> entryKeys) {
        for (String entryKey : entryKeys) {
            CacheItem entry = cacheEntries.get(entryKey);
            if (entry != null) {
                // IOException and InterruptedException leave the entry resumable through
                // markInterrupted. Any other exception, including URLRefreshFailureException,
                // fails the entry outright.
                if (e instanceof IOException || e instanceof InterruptedException) {
                    // Both "IOExceptions" and "InterruptedException" can indicate temporary network errors so we catch them
                    // here and indicate to the cache item that this may be a retryable error.
                    entry.markInterrupted();
                } else {
                    entry.fail(e.getLocalizedMessage());
                }
                eventNotifier.notifyObservers(CacheEntryEvents.failed(entryKey, e.getLocalizedMessage()));
            }
        }

        eventNotifier.notifyObservers(CacheEvent.downloadError(trackId, e.getLocalizedMessage()));
        // Callbacks run on download or background threads. Queue handling is posted to the enqueue
        // thread, which owns the changes to the queue collections.
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    private void onDownloadCompleted(long trackId, long totalBytes, boolean useHqAudio, Set<String> entryKeys) {
        log.debug("AudioCache.Download - download finished for " + trackId);
        // The model is updated before entries are told. An entry reaching isComplete and the
        // processQueue that follows then see the track as cached.
        ModelController.getInstance().markTrackAudioCached(trackId, totalBytes, useHqAudio);
        for (String entryKey : entryKeys) {
            CacheItem entry = cacheEntries.get(entryKey);
            if (entry != null) {
                // record the final size of the track
                entry.markTrackDone(trackId, totalBytes);
                if (entry.isComplete()) {
                    eventNotifier.notifyObservers(CacheEntryEvents.completed(entryKey, entry));
                    StatsController.getInstance().recordEvent("download_complete");
                }
            }
        }

        eventNotifier.notifyObservers(CacheEvent.downloadCompleted(trackId, totalBytes));
        enqueueExecutor.execute(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        });
    }

    /**
     * The instance is created on the first getInstance call. Class initialization makes that
     * creation thread-safe.
     */
    private static class SingletonHolder {
        private static final AudioCache instance = new AudioCache();
    }
}
