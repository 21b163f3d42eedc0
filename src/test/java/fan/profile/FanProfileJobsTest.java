/*
 * Drives fan profile features through ScreenHost, AppServices and FanController against a server
 * started per test, with a fresh model and fan 1001 signed in. Screen tests open a host, navigate
 * to a screen and wait for text to appear; data tests await the promises the services return. The
 * seeded fans 1002 and 1003 and bands 2002 and 2003 supply the expected collections, wishlists and
 * follow lists. tearDown closes every screen before it stops the server.
 */
package fan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.BandFollow;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.FanItems;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.session.UserSession;
import services.AppServices;
import stubserver.StubServer;

/**
 * Fan profiles (jobs 7): another fan's profile screen, their collection and wishlist, who
 * follows them and whom they follow, following them, and the fan's own follow list.
 */
@RunWith(RobolectricTestRunner.class)
public class FanProfileJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        ScreenHost.signIn("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        // Closes any screen opened by ScreenHost.open before the server goes away.
        ScreenHost.closeAll();
        server.stop();
    }

    /**
     * Ids of followed bands only; a set makes the check ignore order.
     */
    private static Set<Long> bands(FanFollows follows) {
        Set<Long> ids = new HashSet<>();
        for (BandFollow band : follows.getFollowingBands()) {
            ids.add(band.getID());
        }
        return ids;
    }

    private static Set<Long> fans(List<FanFollow> list) {
        Set<Long> ids = new HashSet<>();
        for (FanFollow fan : list) {
            ids.add(fan.getID());
        }
        return ids;
    }

    /**
     * Expected ids as a set, for order-free comparison with bands and fans.
     */
    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void profileScreenShowsBioCountsAndTabs() throws Exception {
        ScreenHost host = ScreenHost.open();
        // Waits up to 10000 ms for the bio; host.texts() is the failure message, so a timeout
        // shows what the screen held.
        host.navigate(app -> app.openFanProfile(1002));
        assertTrue(host.texts(), host.waitForText("Folk, dub and anything on cassette.", 10000));
        String screen = host.texts();
        assertTrue(screen, screen.contains("Bram Okafor"));
        assertTrue(screen, screen.contains("Lisbon, Portugal"));
        assertTrue(screen, screen.contains("1 item in common"));
        assertTrue(screen, screen.contains("Wishlist"));
    }

    @Test
    public void aFanTheServerDoesNotKnowOffersAReload() throws Exception {
        ScreenHost host = ScreenHost.open();
        // An id the server does not know ends in the reload prompt instead of a profile.
        host.navigate(app -> app.openFanProfile(9999));
        assertTrue(host.texts(), host.waitForText("Tap to reload", 10000));
    }

    @Test
    public void collectionAndWishlistComeNewestFirstAndPrivateWishlistsStayClosed() throws Exception {
        // Titles are collected in returned order, and the expected list is newest first.
        FanItems collection = ScreenHost.await(AppServices.fans().fetchCollectionItems(1002, null));
        List<String> titles = new ArrayList<>();
        for (FanCollectionItem item : collection.getItems()) {
            titles.add(item.getTitle());
        }
        assertEquals(Arrays.asList("Stern Light EP", "Pump Organ Hymns"), titles);

        FanItems wishlist = ScreenHost.await(AppServices.fans().fetchWishlistItems(1002, null));
        assertEquals(1, wishlist.getItems().size());
        assertEquals("Tagus Lights", wishlist.getItems().get(0).getTitle());

        // Fan 1003's wishlist is closed, so the fetch ends in a GsonErrorResponseException;
        // String.valueOf keeps a null error readable in the message.
        Throwable closed = ScreenHost.awaitError(AppServices.fans().fetchWishlistItems(1003, null));
        assertTrue(String.valueOf(closed), closed instanceof GsonErrorResponseException);
    }

    @Test
    public void followersAndFollowingLists() throws Exception {
        // A one-slot array lets the callback lambda store its result, since a captured local must
        // be effectively final.
        final FanFollowers[] loaded = new FanFollowers[1];
        FanController.getInstance().loadFollowers(1001, (followers, error) -> loaded[0] = followers);
        // Waits up to 10000 ms; the callback ignores its error argument, so a failed load shows up
        // here only as a timeout.
        assertTrue(ScreenHost.idleUntil(() -> loaded[0] != null, 10000));
        assertEquals(set(1002L, 1003L), fans(loaded[0].getFollowedByFans()));
        // the newest follower's date is kept for the newness calls
        assertEquals(loaded[0].getFollowedByFans().get(0).getDateFollowed(), UserSession.getFollowedDate());

        // Fan 1002 follows bands 2002 and 2003 and fans 1001 and 1003.
        FanFollows bram = ScreenHost.await(AppServices.fans().fetchFollows(1002));
        assertEquals(set(2002L, 2003L), bands(bram));
        assertEquals(set(1001L, 1003L), fans(bram.getFollowingFans()));
        for (FanFollow fan : bram.getFollowingFans()) {
            // ada doesn't follow cleo, and isn't her own follower
            assertFalse(fan.isFollowedByFan());
        }
    }

    @Test
    public void followingAFanShowsOnBothListsUntilUnfollowed() throws Exception {
        FanFollowController follows = AppServices.getFanFollowController();
        FanFollowController.FanFollowTarget cleo = new FanFollowController.FanFollowTarget(1003);
        assertFalse(ScreenHost.await(follows.checkFollowed(cleo)));

        // follow resolves true, and the follow then shows on 1001's follow list and in 1003's bio.
        assertTrue(ScreenHost.await(follows.follow(cleo, null, false)));
        assertTrue(fans(ScreenHost.await(AppServices.fans().fetchFollows(1001)).getFollowingFans()).contains(1003L));
        assertTrue(ScreenHost.await(AppServices.fans().fetchFanBio(1003)).isFollowing());
        assertTrue(ScreenHost.await(follows.checkFollowed(cleo)));

        // unfollow resolves false, and both places drop the follow.
        assertFalse(ScreenHost.await(follows.unfollow(cleo)));
        assertFalse(fans(ScreenHost.await(AppServices.fans().fetchFollows(1001)).getFollowingFans()).contains(1003L));
        assertFalse(ScreenHost.await(AppServices.fans().fetchFanBio(1003)).isFollowing());
    }

    @Test
    public void ownFollowListShowsFollowedBandsAndFans() throws Exception {
        ScreenHost host = ScreenHost.open();
        host.navigate(app -> app.openFollowListForFanId(1001, true, 3, 2));
        // Waits up to 10000 ms for the first followed entry, then only 1000 ms for the next, which
        // should already be on screen.
        assertTrue(host.texts(), host.waitForText("Glass Harbor", 10000));
        assertTrue(host.texts(), host.waitForText("Low Tide Records", 1000));
        // The host's root reference is set once the screen is built.
        assertNotNull(host.root.get());
    }
}
