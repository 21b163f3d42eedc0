/*
 * Exercises ModelController on a logged-in session whose collection is synced from the StubServer
 * before every test. The tearDown ends that session. One test drops the singleton by reflection so
 * that a second controller must read playlists, the wishlist, play counts, downloads and cache
 * marks back from the database. The other tests check the collection's sort orders and the saved
 * choice, the garbage collection of a deleted album, and which cached tracks are offered for
 * purging.
 */
package com.mivevex.fanapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.wishlist.data.WishlistItem;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sort.CollectionSort;
import stubserver.StubServer;

/**
 * The model over SQLite (app/db tables): what a restart reads back, the collection's sort orders
 * and their saved choice, garbage collection of deleted items, and which cached audio may be
 * purged first.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelControllerTest {
    private StubServer server;
    private ModelController model;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // A non-null result from the sync fails every test in setup, before any model state is
        // read.
        assertNull(FanTestSession.syncCollection());
        model = ModelController.getInstance();
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    /**
     * Keeps the tracks' order, so the assertions compare order as well as membership.
     */
    private static List<Long> ids(List<CollectionTrack> tracks) {
        List<Long> ids = new ArrayList<>();
        for (CollectionTrack track : tracks) {
            ids.add(track.getID());
        }
        return ids;
    }

    @Test
    public void aRestartReadsTheSameModelBack() throws Exception {
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3003").getTracks());
        long playlistId = model.savePlaylist(playlist);
        model.storeWishlistItem(new WishlistItem("1729500000:a:3004", "a", 3004, "Crossing", "Night Ferry", 2003, null, false, 1729500000));
        // A single bump gives album 3003 a play count of 1, which the new controller must report.
        model.bumpPlayStats(4011, 3003, "a");
        model.markUserDownload(CacheItem.CacheItemType.ALBUM, 3001);
        // Track 4001 belongs to album 3001, which was just marked as a download. Its 1234 bytes
        // are therefore what getUserDownloadsSize returns after the restart.
        model.markTrackAudioCached(4001, 1234, false);
        // Both results are taken before the reset and serve as the expected values for the new
        // controller.
        List<String> byPlays = model.getSortedCollectionIDs(CollectionSort.PLAY_COUNT);
        List<Long> albumTracks = ids(model.getCollectionItem("a3001").getTracks());

        // a new controller (as after a restart) on the same database
        Field instance = ModelController.class.getDeclaredField("instance");
        // Clearing the static field makes getInstance build a fresh controller. Everything the new
        // instance reports must come from what it loads.
        instance.setAccessible(true);
        instance.set(null, null);
        ModelController again = ModelController.getInstance();

        assertEquals(Arrays.asList("t4021", "a3003", "a3001"), again.getSortedCollectionIDs(CollectionSort.ADDED_DATE));
        assertEquals(byPlays, again.getSortedCollectionIDs(CollectionSort.PLAY_COUNT));
        assertEquals(albumTracks, ids(again.getCollectionItem("a3001").getTracks()));
        assertEquals(1, again.getCollectionEntryByKey("a3003").getPlayCount());
        assertEquals(ids(model.getCollectionItem("a3003").getTracks()), ids(again.getPlaylist(playlistId, true).getTracks()));
        assertEquals("Crossing", again.getWishlistEntry("a3004").getTitle());
        assertTrue(again.isTrackCached(4001));
        assertEquals(1234, again.getUserDownloadsSize());
        // Only album 3001 was marked as a download; album 3003 being in a playlist doesn't add it.
        assertEquals(Arrays.asList("a3001"), again.getDefaultSortedDownloadedItems());
    }

    @Test
    public void collectionSortOrders() throws Exception {
        // titles: Pump Organ Hymns, Stern Light, Tagus Lights; artists: Glass Harbor, Moss & Tin, Night Ferry
        assertEquals(Arrays.asList("a3003", "t4021", "a3001"), model.getSortedCollectionIDs(CollectionSort.ALPHABETICAL_TITLE));
        // The two orders together tie each key to its entry: a3003 is Pump Organ Hymns by Moss &
        // Tin, t4021 is Stern Light by Night Ferry, and a3001 is Tagus Lights by Glass Harbor.
        assertEquals(Arrays.asList("a3001", "a3003", "t4021"), model.getSortedCollectionIDs(CollectionSort.ALPHABETICAL_ARTIST));

        // plays: the album twice, the single once; never played goes last
        model.bumpPlayStats(4001, 3001, "a");
        // Tracks 4001 and 4002 both count toward item 3001, so the album's count is the sum over
        // its tracks: 2.
        model.bumpPlayStats(4002, 3001, "a");
        model.bumpPlayStats(4021, 4021, "t");
        assertEquals(Arrays.asList("a3001", "t4021", "a3003"), model.getSortedCollectionIDs(CollectionSort.PLAY_COUNT));
        // Only the last place is asserted, so the order of the two played items is left open.
        assertEquals("a3003", model.getSortedCollectionIDs(CollectionSort.PLAY_DATE).get(2));

        // the chosen order is kept; an unknown stored one falls back to added date
        assertEquals(CollectionSort.ADDED_DATE, model.getCollectionSort());
        model.setCollectionSort(CollectionSort.ALPHABETICAL_TITLE);
        // The default order follows the saved choice and repeats the title order above.
        assertEquals(Arrays.asList("a3003", "t4021", "a3001"), model.getDefaultSortedCollectionIDs());
        // Writing the preference key directly stores a value that isn't a CollectionSort name,
        // which setCollectionSort can't produce.
        Platform.getPreferences().putString("ModelController.collection_sort", "SHUFFLED");
        assertEquals(CollectionSort.ADDED_DATE, model.getCollectionSort());
    }

    @Test
    public void deletedItemsAreCollectedWithTheirTracks() throws Exception {
        // The IDs are taken before the delete, because the item can't be looked up afterwards.
        List<Long> albumTracks = ids(model.getCollectionItem("a3001").getTracks());
        model.deleteCollectionItems(Arrays.asList(model.getCollectionItem("a3001")));
        assertFalse(model.hasCollectionEntry("a3001"));
        // Deleting at once hides the entry and its tracks from the collection. The track rows
        // themselves are checked only after garbageCollect.
        assertFalse(model.hasCollectionTrack(albumTracks.get(0)));

        model.garbageCollect();
        assertTrue(model.getTracks(albumTracks).isEmpty());
        // the single track and the other album keep theirs
        assertEquals(1, model.getTrack(4021).size());
        assertEquals(2, model.getCollectionItem("a3003").getTracks().size());
        // The added-date order loses a3001 and otherwise stays as before.
        assertEquals(Arrays.asList("t4021", "a3003"), model.getSortedCollectionIDs(CollectionSort.ADDED_DATE));
    }

    @Test
    public void playCachePurgesLeastRecentlyPlayedAndKeepsDownloads() throws Exception {
        model.markUserDownload(CacheItem.CacheItemType.ALBUM, 3001);
        model.markTrackAudioCached(4001, 100, false);
        model.markTrackAudioCached(4011, 200, false);
        model.markTrackAudioCached(4021, 300, true);
        model.bumpPlayStats(4021, 4021, "t");
        // The total is 100 + 200 + 300 = 600 bytes.
        assertEquals(600, model.getTotalCacheSize());
        // Only 4001 lies in the downloaded album, so only its 100 bytes count as user downloads.
        assertEquals(100, model.getUserDownloadsSize());
        // 4001 belongs to a download; 4011 was never played, 4021 just now
        assertEquals(Arrays.asList(4011L, 4021L), model.getAudioCachePurgeCandidates());

        model.markTrackAudioPurged(Arrays.asList(4011L, 4021L));
        // Purging 4011 and 4021 removes 200 + 300 bytes, which leaves the 100 of 4001.
        assertEquals(100, model.getTotalCacheSize());
        // The only track still cached is protected by its download, so nothing is left to offer.
        assertTrue(model.getAudioCachePurgeCandidates().isEmpty());
        model.clearUserDownloads();
        // Clearing the downloads also drops 4001's cache mark.
        assertFalse(model.isTrackCached(4001));
        assertTrue(model.getDefaultSortedDownloadedItems().isEmpty());
    }
}
