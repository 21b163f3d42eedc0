package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.wishlist.data.WishlistEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import services.AppServices;
import stubserver.StubServer;

/**
 * Wishlist add and remove (jobs 9) through the app's WishlistController against the stand-in:
 * the model follows the server, refused changes leave it alone, and a bought item leaves the
 * wishlist once the collection syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistControllerTest {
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

    private static Promise<?> finish(Promise<?> promise) throws Exception {
        return FanTestSession.settle(promise);
    }

    @Test
    public void addAndRemoveAWishlistItem() throws Exception {
        WishlistController wishlist = AppServices.getWishlistController();
        assertNull(finish(wishlist.addToWishlist("a", 3005, 2003, null)).error);
        assertTrue(wishlist.contains("a", 3005));
        WishlistEntry entry = ModelController.getInstance().getWishlistEntry("a3005");
        assertEquals("Stern Light EP", entry.getTitle());
        assertEquals("Night Ferry", entry.getArtist());

        assertNull(finish(wishlist.removeFromWishlist("a", 3005, 2003)).error);
        assertFalse(wishlist.contains("a", 3005));
        assertTrue(ModelController.getInstance().getWishlistEntries().isEmpty());
    }

    @Test
    public void refusedChangesAndBoughtItems() throws Exception {
        WishlistController wishlist = AppServices.getWishlistController();
        // no such album; and removing what isn't wishlisted
        assertNotNull(finish(wishlist.addToWishlist("a", 3999, 2003, null)).error);
        assertNotNull(finish(wishlist.removeFromWishlist("a", 3006, 2004)).error);
        assertTrue(ModelController.getInstance().getWishlistEntries().isEmpty());

        // a wishlisted album the fan then gets leaves the wishlist with the next collection sync
        assertNull(finish(wishlist.addToWishlist("a", 3002, 2001, null)).error);
        assertNull(finish(ApiClient.getInstance().redeem("GLSS-HRBR-0001")).error);
        assertNull(FanTestSession.syncCollection());
        assertTrue(ModelController.getInstance().hasCollectionEntry("a3002"));
        assertFalse(wishlist.contains("a", 3002));
    }
}
