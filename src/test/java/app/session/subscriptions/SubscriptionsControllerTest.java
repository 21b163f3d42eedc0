/*
 * Checks the subscriptions the controller holds after a bootstrap against a stub server, then
 * cancels one and checks the result in that controller and in a newly built one. The bootstrap
 * runs through ConnectionManager.retry, whose callback writes the error into a slot. The test
 * polls until that slot is null and the list is non-empty. Cancelling goes through chained onValue
 * and onError handlers, and the wait ends on either.
 */
package app.session.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.user.data.SubscriptionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.connectivity.ConnectionManager;
import services.AppServices;
import stubserver.StubServer;

/**
 * Subscriptions: the bootstrap brings the fan's subscriptions, which make the band's
 * subscriber-only items hers; cancelling one on the server dates its end, and the date is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsControllerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theBootstrapListsSubscriptionsAndOneIsCancelled() throws Exception {
        // Seeded with an error so the wait cannot pass until the retry callback overwrites it;
        // null there means the bootstrap succeeded.
        Throwable[] result = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> result[0] = error);
        SubscriptionsController controller = AppServices.getSubscriptions();
        assertTrue(FanTestSession.idleUntil(() -> result[0] == null && !controller.getSubscriptions2().isEmpty(), 15000));

        List<SubscriptionInfo> subscriptions = controller.getSubscriptions2();
        assertEquals(1, subscriptions.size());
        SubscriptionInfo reeds = subscriptions.get(0);
        assertEquals(8001, reeds.getId());
        // Only band 2004 is subscribed, 2001 serves as a band without a subscription, and the band
        // id array has exactly one entry.
        assertTrue(controller.isSubscribedToBand(2004));
        assertFalse(controller.isSubscribedToBand(2001));
        assertEquals(1, controller.getSubscribedBandIds().length);
        assertNull(reeds.getCancellationDate());

        boolean[] cancelled = new boolean[1];
        Throwable[] failure = new Throwable[1];
        controller.cancelSubscription(reeds)
                .onValue(value -> cancelled[0] = true)
                .onError((message, error) -> failure[0] = error != null ? error : new AssertionError(message));
        assertTrue(FanTestSession.idleUntil(() -> cancelled[0] || failure[0] != null, 10000));
        assertNull(failure[0]);
        // ends at the renewal date, and stays so in the fan's stored data
        assertEquals(reeds.getRenewalDate(), controller.getSubscriptions2().get(0).getCancellationDate());
        // A newly built SubscriptionsController also sees a cancellation date, so the date was
        // kept in stored data and not only in the first controller.
        assertNotNull(new SubscriptionsController().getSubscriptions2().get(0).getCancellationDate());
    }
}
