package app.api.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import app.api.ApiClient;
import sort.CollectionSort;
import stubserver.StubServer;

/**
 * Collection sync (jobs 9): BandCache pages the fan's collection from the stand-in into the model,
 * then later syncs bring in new, changed and deleted items.
 */
@RunWith(RobolectricTestRunner.class)
public class BandCacheTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    private static Throwable sync() throws Exception {
        return FanTestSession.syncCollection();
    }

    @Test
    public void fullSyncFillsTheModelNewestFirst() throws Exception {
        assertNull(sync());
        ModelController model = ModelController.getInstance();
        assertEquals(Arrays.asList("t4021", "a3003", "a3001"), model.getSortedCollectionIDs(CollectionSort.ADDED_DATE));
        CollectionItem album = model.getCollectionItem("a3001");
        assertEquals("Tagus Lights", album.getTitle());
        assertFalse(album.getTracks().isEmpty());
        assertTrue(model.hasCollectionTrack(album.getTracks().get(0).getID()));
        assertTrue(BandCache.getInstance().hasSynced());
        // the whole collection came in one page: nothing left to resume
        assertTrue(BandCache.getInstance().showsDurations());
        assertNotNull(new CollectionSyncStore().retrieveNewestItemToken());
    }

    @Test
    public void laterSyncAddsUpdatesAndDeletes() throws Exception {
        assertNull(sync());
        assertFalse(ModelController.getInstance().getCollectionItem("t4021").isHidden());
        Thread.sleep(1100); // changes must be later than the stored sync date (whole seconds)

        // elsewhere: a code is redeemed, one item hidden and one removed
        assertNull(FanTestSession.settle(ApiClient.getInstance().redeem("GLSS-HRBR-0001")).error);
        long now = System.currentTimeMillis() / 1000;
        FanTestSession.offMain(() -> CollectionApi.getInstance().updateCollection("hide", 4021, false, now).call());
        FanTestSession.offMain(() -> CollectionApi.getInstance().updateCollection("delete", 3003, true, now).call());

        assertNull(sync());
        ModelController model = ModelController.getInstance();
        // (a change moves the item up the added-date order, so only membership is checked)
        assertEquals(new HashSet<>(Arrays.asList("a3002", "t4021", "a3001")), model.getCollectionEntries().keySet());
        assertTrue(model.getCollectionItem("t4021").isHidden());
        assertFalse(model.hasCollectionEntry("a3003"));
    }

    @Test
    public void interruptedFullSyncResumesFromTheOldestToken() throws Exception {
        assertNull(sync());
        ModelController model = ModelController.getInstance();
        CollectionSyncStore store = new CollectionSyncStore();
        // as if the first sync stopped after its first page (t4021): the older items are missing
        model.deleteCollectionItems(Arrays.asList(model.getCollectionItem("a3003"), model.getCollectionItem("a3001")));
        store.storeOldestItemToken(model.getCollectionItem("t4021").getToken());
        assertFalse(BandCache.getInstance().showsDurations());

        assertNull(sync());
        assertEquals(Arrays.asList("t4021", "a3003", "a3001"), model.getSortedCollectionIDs(CollectionSort.ADDED_DATE));
        assertNull(store.retrieveOldestItemToken());
    }
}
