/*
 * Checks under Robolectric that a notice from the server's info shows as an AlertDialog over the
 * root screen. Dismissing it with the negative button must store its key among the settings'
 * dismissed banners, so a later refresh doesn't show it again. setUp signs in against a local
 * StubServer. It then uses reflection to empty the support controller's private shown set, because
 * a banner shows only once a run.
 */
package app.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.mivevex.fanapp.model.FanTestSession;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.connectivity.ConnectionManager;
import app.support.SupportController;
import services.AppServices;
import stubserver.StubServer;

/** Server banners (jobs 1): a notice in the server info shows over the root screen until dismissed. */
@RunWith(RobolectricTestRunner.class)
public class ServerBannerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        // the stand-in has a notice for Bram
        FanTestSession.login("bram", "copper-kettle-7");
        // a banner shows once a run, and earlier tests in this JVM may have shown it
        Field shown = SupportController.class.getDeclaredField("shown");
        // The field is private, so it must be made accessible before it is read.
        shown.setAccessible(true);
        ((Set<?>) shown.get(AppServices.getSupportController())).clear();
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    @Test
    public void aNoticeShowsOnceAndItsDismissalIsKept() throws Exception {
        FanTestSession.launchRoot();
        // The refresh starts the work that leads to the dialog the wait below watches for.
        ConnectionManager.getInstance().refresh();
        assertTrue(FanTestSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is out.", shadowOf(notice).getMessage().toString());

        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dismissal is stored asynchronously, so it is polled for up to 5 seconds.
        assertTrue(FanTestSession.idleUntil(() -> AppServices.getSettings().getDismissedBanners().contains("update_3_3"), 5000));
        ConnectionManager.getInstance().refresh();
        // A condition that is never true just idles for 1.5 seconds, giving the second refresh
        // time to show a dialog if it would.
        FanTestSession.idleUntil(() -> false, 1500);
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog still being the dismissed one, and hidden, proves no new notice
        // appeared.
        assertTrue(latest == notice && !latest.isShowing());
    }
}
