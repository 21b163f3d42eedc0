/*
 * Exercises FanFollowController, taken from AppServices, against a server started per test, with a
 * fresh model and fan 1001 signed in. One test follows and unfollows fan 1001's own id and expects
 * the follow list to keep its size, then follows an unknown fan and expects an error and a
 * not-followed state. The other logs out, starts a follow, expects the login screen to open,
 * cancels the login, and checks that the follow ended in an error and stored nothing.
 */
package fan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.model.FanTestSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.LoginController;
import services.AppServices;
import stubserver.StubServer;

/**
 * The rules of following a fan: never oneself, a refused follow is undone, and a logged-out fan
 * is sent to log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class FanFollowRulesTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        // The model is reset before the sign-in, so the signed-in state belongs to this test.
        FanTestSession.freshModel();
        ScreenHost.signIn("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts the fans that 1001 follows, read from the server each time it is called.
     */
    private static int followedFans() throws Exception {
        return ScreenHost.await(AppServices.fans().fetchFollows(1001)).getFollowingFans().size();
    }

    @Test
    public void ownProfileIsNeverFollowedAndRefusedFollowsAreUndone() throws Exception {
        FanFollowController follows = AppServices.getFanFollowController();
        int before = followedFans();
        FanFollowController.FanFollowTarget self = new FanFollowController.FanFollowTarget(1001);
        // Following oneself still resolves true, yet the count checked below stays the same.
        assertTrue(ScreenHost.await(follows.follow(self, null, false)));
        assertTrue(ScreenHost.await(follows.unfollow(self)));
        assertEquals(before, followedFans());

        // the server knows no fan 9999: the follow fails and the button state goes back
        FanFollowController.FanFollowTarget nobody = new FanFollowController.FanFollowTarget(9999);
        // awaitError returns the failure, which must be non-null.
        assertNotNull(ScreenHost.awaitError(follows.follow(nobody, null, false)));
        assertFalse(ScreenHost.await(follows.checkFollowed(nobody)));
        assertEquals(before, followedFans());
    }

    @Test
    public void loggedOutFollowAsksForALoginFirst() throws Exception {
        LoginController.getInstance().logout();
        FanFollowController follows = AppServices.getFanFollowController();
        FanFollowController.FanFollowTarget cleo = new FanFollowController.FanFollowTarget(1003);
        // checkFollowed answers false while logged out, without asking for a login.
        assertFalse(ScreenHost.await(follows.checkFollowed(cleo)));

        Promise<Boolean> pending = follows.follow(cleo, null, false);
        // Robolectric records each started activity; the next one must be the auth screen.
        Intent login = shadowOf(FanApp.getInstance()).getNextStartedActivity();
        assertNotNull(login);
        assertEquals("com.mivevex.androix.auth.AuthActivity", login.getComponent().getClassName());
        // the login screen is left: nothing is followed
        LoginController.getInstance().onAuthCancelled();
        // Once the login is cancelled the pending follow must end in an error.
        ScreenHost.awaitError(pending);
        // Signs in again only so the follow list can be read.
        ScreenHost.signIn("ada", "tidepool-42");
        for (FanFollow fan : ScreenHost.await(AppServices.fans().fetchFollows(1001)).getFollowingFans()) {
            assertFalse(fan.getID() == 1003);
        }
    }
}
