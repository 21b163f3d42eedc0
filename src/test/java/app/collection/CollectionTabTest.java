package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.SortOptionsSheet;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.CacheItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.api.collection.BandCache;
import services.AppServices;
import sort.CollectionSort;
import stubserver.StubServer;

/**
 * The collection tab (jobs 9) as the fan sees it: the container with its pages, the synced
 * albums and tracks, the synced wishlist page and the downloads page.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTabTest {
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

    /** Runs the app until the screen shows the text; returns the screen's texts. */
    private static String waitFor(ActivityController<RootActivity> root, String text) throws Exception {
        String[] screen = new String[1];
        boolean shown = FanTestSession.idleUntil(() -> {
            screen[0] = FanTestSession.texts(root.get().getWindow().getDecorView());
            return screen[0].contains(text);
        }, 15000);
        assertTrue("no \"" + text + "\" on:\n" + screen[0], shown);
        return screen[0];
    }

    /** Hands the intent FanApp started (a route inside RootActivity) to the running activity. */
    private static void follow(ActivityController<RootActivity> root) {
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertNotNull(next);
        root.newIntent(next);
    }

    @Test
    public void collectionTabShowsTheSyncedCollectionInTheChosenOrder() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        root.get().switchToStack(R.id.switcher_collection);
        // the start's newness poll syncs the collection; the tab counts it
        String screen = waitFor(root, "Tagus Lights");
        assertTrue(screen, screen.contains("Collection3"));
        assertTrue(screen.indexOf("Stern Light") < screen.indexOf("Pump Organ Hymns"));
        assertTrue(screen.indexOf("Pump Organ Hymns") < screen.indexOf("Tagus Lights"));

        ModelController.getInstance().setCollectionSort(CollectionSort.ALPHABETICAL_ARTIST);
        FanTestSession.idleUntil(() -> false, 500);
        screen = FanTestSession.texts(root.get().getWindow().getDecorView());
        assertTrue(screen, screen.indexOf("Tagus Lights") < screen.indexOf("Pump Organ Hymns"));
        assertTrue(screen, screen.indexOf("Pump Organ Hymns") < screen.indexOf("Stern Light"));

        // the sort sheet, showing when a rotation recreates the screen, comes back with the same choices
        new SortOptionsSheet(SortOptionsSheet.CollectionSection.COLLECTION).show(root.get().getSupportFragmentManager(), "sort");
        FanTestSession.idleUntil(() -> false, 300);
        root.recreate();
        FanTestSession.idleUntil(() -> false, 300);
        assertEquals(5, ((SortOptionsSheet) root.get().getSupportFragmentManager().findFragmentByTag("sort")).sortOptionViews.size());
    }

    @Test
    public void wishlistPageFromTheFeed() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        // the start's newness poll syncs the wishlist the server holds
        assertTrue(FanTestSession.idleUntil(() -> AppServices.getWishlistController().contains("a", 3004), 15000));
        assertNull(FanTestSession.settle(AppServices.getWishlistController().addToWishlist("a", 3005, 2003, null)).error);
        // the collection tab is on screen, on its "Collection" page
        root.get().switchToStack(R.id.switcher_collection);
        waitFor(root, "Tagus Lights");

        FanApp.getInstance().openWishlist();
        follow(root);
        String screen = waitFor(root, "Stern Light EP");
        assertFalse(screen, screen.contains("Tagus Lights"));
        assertTrue(screen, screen.indexOf("Stern Light EP") < screen.indexOf("Crossing")); // newest first
    }

    @Test
    public void downloadsPageFromTheFeed() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController.getInstance().markUserDownload(CacheItem.CacheItemType.ALBUM, 3003);
        // the fan has been on the collection's first page before
        root.get().switchToStack(R.id.switcher_collection);
        waitFor(root, "Tagus Lights");
        root.get().switchToStack(R.id.switcher_feed);

        FanApp.getInstance().openCollectionFans(); // the collection page on its downloads tab
        follow(root);
        String screen = waitFor(root, "Pump Organ Hymns");
        assertFalse(screen, screen.contains("Tagus Lights"));
    }
}
