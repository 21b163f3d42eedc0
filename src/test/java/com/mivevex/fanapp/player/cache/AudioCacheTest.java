/*
 * Checks AudioCache downloads on a synced session. Before each request, a test sets the network
 * type and the free storage through Robolectric shadows. setupDirectory points the cache at the
 * AudioCache folder under the data directory, where each track's audio is stored as "t<id>.mp3".
 * Permission answers arrive through a callback, so request() idles the main looper until one
 * comes. The tests cover caching and removing an album, a failed URL fetch that doesn't stall the
 * queue, storing URLs only for owned tracks, and the denial reasons.
 */
package com.mivevex.fanapp.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;


import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sort.DownloadSort;
import stubserver.StubServer;

/**
 * Downloads and the audio cache (jobs 9): a download asks for permission (network, storage),
 * fetches the track urls, stores them and writes each track's audio into the cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * One gibibyte, 1073741824 bytes.
     */
    private static final long GB = 1024L * 1024 * 1024;

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        assertNull(FanTestSession.syncCollection());
        // The cache folder is set before any test asks for a download or a file.
        AudioCache.getInstance().setupDirectory(new File(Platform.getConfiguration().getDataDirectory(), "AudioCache").getPath());
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    private static void freeStorage(long bytes) {
        // Free storage is given in 4096-byte blocks: 50 GB becomes 13107200 available blocks,
        // against a fixed block total.
        ShadowStatFs.registerStats(Platform.getConfiguration().getDataDirectory(), 100000000, 100000000, (int) (bytes / 4096));
    }

    private static AudioCache.DownloadPermission request(CacheItem.CacheItemType type, long id) throws Exception {
        // A one-element array lets the lambda hand back the permission.
        final AudioCache.DownloadPermission[] answer = new AudioCache.DownloadPermission[1];
        AudioCache.getInstance().requestUserDownload(type, id, (permission, entry) -> answer[0] = permission);
        // Idles for up to 10 s until the callback runs, and fails if it never does.
        assertTrue("no permission answer", FanTestSession.idleUntil(() -> answer[0] != null, 10000));
        return answer[0];
    }

    @Test
    public void downloadingAnAlbumCachesItsTracks() throws Exception {
        FanTestSession.network(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi and 50 GB free satisfy both permission rules, so the request is ALLOWED.
        freeStorage(50 * GB);
        ModelController model = ModelController.getInstance();
        final List<Long> trackIds = new ArrayList<>();
        for (CollectionTrack track : model.getCollectionItem("a3001").getTracks()) {
            trackIds.add(track.getID());
        }
        // Guards against the loops below passing on an empty list.
        assertFalse(trackIds.isEmpty());

        assertEquals(AudioCache.DownloadPermission.ALLOWED, request(CacheItem.CacheItemType.ALBUM, 3001));
        // Each track is polled until all are cached or 30 s pass.
        assertTrue("tracks not cached", FanTestSession.idleUntil(() -> {
            for (Long id : trackIds) {
                if (!model.isTrackCached(id)) {
                    return false;
                }
            }
            return true;
        }, 30000));
        AudioCache cache = AudioCache.getInstance();
        for (Long id : trackIds) {
            assertTrue(cache.fileForTrack(id).length() > 0);
        }
        // The entry's completeness gets its own wait, since it may lag behind the per-track marks.
        assertTrue(FanTestSession.idleUntil(() -> cache.getEntry(CacheItem.CacheItemType.ALBUM, 3001).isComplete(), 5000));
        assertEquals(Collections.singletonList("a3001"), model.getSortedDownloadedCollectionIDs(DownloadSort.DOWNLOAD_DATE));
        assertTrue(cache.getCacheSize() > 0);

        cache.removeUserDownload(CacheItem.CacheItemType.ALBUM, 3001);
        // Removal deletes files asynchronously; the test waits on the first track's file, whose
        // name is built the same way the cache names it.
        File audio = new File(new File(Platform.getConfiguration().getDataDirectory(), "AudioCache"), "t" + trackIds.get(0) + ".mp3");
        assertTrue("audio not deleted", FanTestSession.idleUntil(() -> !audio.exists(), 10000));
        assertFalse(model.isTrackCached(trackIds.get(0)));
        assertTrue(model.getSortedDownloadedCollectionIDs(DownloadSort.DOWNLOAD_DATE).isEmpty());
    }

    @Test
    public void aTrackWithoutUrlsDoesNotHoldUpTheQueue() throws Exception {
        FanTestSession.network(ConnectivityManager.TYPE_WIFI);
        freeStorage(50 * GB);
        ModelController model = ModelController.getInstance();
        // Ada doesn't own 4017, so its url refresh fails; 4021 comes next
        AudioCache.getInstance().enqueueAtHead(Arrays.asList(4017L, 4021L));
        assertTrue("queue stalled", FanTestSession.idleUntil(() -> model.isTrackCached(4021), 30000));
        assertFalse(model.isTrackCached(4017));
    }

    @Test
    public void trackUrlsAreFetchedForOwnedTracksAndStored() throws Exception {
        // A one-element array of the raw Map type lets the callback store the result; the generic
        // array needs an unchecked assignment.
        final Map<Long, CollectionTrackURLInfo>[] answer = new Map[1];
        AudioCache.getInstance().requestTrackUrls(Arrays.asList(4021L, 4017L), (urls, error) -> {
            assertNull(error);
            answer[0] = urls;
        });
        assertTrue(FanTestSession.idleUntil(() -> answer[0] != null, 10000));
        // Only the owned 4021 comes back; 4017 is left out instead of failing the whole request.
        assertEquals(Collections.singleton(4021L), answer[0].keySet());
        ModelController.TrackStreamUrls stored = ModelController.getInstance().getTrackUrls(4021);
        // The URLs stored in the model equal those handed to the callback.
        assertEquals(answer[0].get(4021L).getAudioURL(), stored.getAudioURL());
        assertEquals(answer[0].get(4021L).getHqAudioURL(), stored.getHqAudioURL());
    }

    @Test
    public void downloadPermissionFollowsNetworkAndStorage() throws Exception {
        AudioCache cache = AudioCache.getInstance();
        FanTestSession.network(ConnectivityManager.TYPE_MOBILE);
        freeStorage(50 * GB);
        cache.setAllowMobileDownloads(false);
        // On a mobile network with mobile downloads off, the request is refused even with 50 GB
        // free.
        assertEquals(AudioCache.DownloadPermission.DENIED_MOBILE_DOWNLOAD, request(CacheItem.CacheItemType.ALBUM, 3001));

        cache.setAllowMobileDownloads(true);
        freeStorage(GB + GB / 2); // under the 2 GB warning level
        // 1.5 GB is 393216 blocks of 4096 bytes.
        assertEquals(AudioCache.DownloadPermission.DENIED_LIMITED_STORAGE, request(CacheItem.CacheItemType.ALBUM, 3001));
        freeStorage(GB / 2); // under the 1 GB cap
        assertEquals(AudioCache.DownloadPermission.DENIED_NO_STORAGE, request(CacheItem.CacheItemType.ALBUM, 3001));
        // No denied request left an entry for the album.
        assertFalse(cache.hasEntry("a3001"));
    }
}
