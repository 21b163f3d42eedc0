package app.auth;

import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.fan.model.SimpleFollowableBand;
import com.mivevex.androix.util.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.api.ApiClient;
import app.band.BandFollowController;
import services.AppServices;
import stubserver.StubServer;

/** What needs a login asks for one first and goes on once the fan has logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {
    /**
     * Started before each test; setup makes no login, so every follow here starts logged out.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.startStandIn();
    }

    @After
    public void stopServer() {
        AppStartTest.logOut();
        server.stop();
    }

    private static Intent nextActivity() {
        // Robolectric's getNextStartedActivity removes the intent it returns and gives null when
        // nothing new was started; the tests rely on both.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void followingABandLoggedOutAsksForALoginThenFollows() throws Exception {
        BandFollowController bands = AppServices.getBandFollowController();
        Promise<Boolean> follow = bands.follow(new SimpleFollowableBand(2002, "Moss & Tin"), null, false);

        // The follow starts the login activity instead of calling the server, and the toast text
        // is compared with the app's own string resource.
        Intent login = nextActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.band_follow_login_required_message),
                ShadowToast.getTextOfLatestToast());
        // Logging in through the activity built from that same intent is what releases the waiting
        // follow.
        AppStartTest.logIn(Robolectric.buildActivity(AuthActivity.class, login).setup(), "ada", "tidepool-42");

        assertTrue(idleUntil(follow::isCompleted, 10000));
        assertEquals(Boolean.TRUE, follow.getValue());
        // the stand-in has Ada following Moss & Tin now
        boolean followed = false;
        // The band is fetched at most 20 times, each fetch waiting up to ten seconds, and the loop
        // stops at the first fetch that shows the band followed.
        for (int i = 0; i < 20 && !followed; i++) {
            followed = followedAtServer(2002);
        }
        assertTrue(followed);

        // logged in, a follow goes straight through
        Promise<Boolean> direct = bands.follow(new SimpleFollowableBand(2003, "Night Ferry"), null, false);
        // Logged in, no activity is started, so a null here shows the second follow did not pass
        // through the login screen.
        assertNull(nextActivity());
        assertTrue(idleUntil(direct::isCompleted, 10000));
        assertTrue(followedAtServer(2003));
    }

    @Test
    public void leavingTheLoginScreenCancelsWhatWaitedForIt() throws Exception {
        BandFollowController bands = AppServices.getBandFollowController();
        Promise<Boolean> follow = bands.follow(new SimpleFollowableBand(2002, "Moss & Tin"), null, false);
        // The login activity is created and then torn down without a login, which must turn the
        // waiting follow down.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, nextActivity()).setup();
        auth.pause().stop().destroy();

        // the follow is turned down, and its error callback marks the band unfollowed
        assertTrue(idleUntil(() -> follow.rejected && bands.isUnfollowed(2002), 5000));
    }

    @Test
    public void aSecondFollowWhileTheLoginIsOpenTurnsDownTheFirst() throws Exception {
        BandFollowController bands = AppServices.getBandFollowController();
        Promise<Boolean> first = bands.follow(new SimpleFollowableBand(2002, "Moss & Tin"), null, false);
        // The first follow's login intent is taken and dropped; the login is then done in the
        // activity started after the second follow.
        nextActivity();
        Promise<Boolean> second = bands.follow(new SimpleFollowableBand(2003, "Night Ferry"), null, false);
        AppStartTest.logIn(Robolectric.buildActivity(AuthActivity.class, nextActivity()).setup(), "ada", "tidepool-42");

        // the first no longer waits: it is turned down, and the second goes on
        assertTrue(idleUntil(() -> first.rejected && second.isCompleted(), 10000));
        // Only the second follow resolves, and it resolves to TRUE.
        assertEquals(Boolean.TRUE, second.getValue());
    }

    /**
     * A fetch that does not complete within ten seconds, or that yields a null band, counts as not
     * followed instead of failing the test.
     */
    private static boolean followedAtServer(long bandId) throws InterruptedException {
        Promise<BandFull> band = ApiClient.getInstance().fetchBand(bandId);
        return idleUntil(band::isCompleted, 10000) && band.getValue() != null && band.getValue().isFollowed();
    }
}
