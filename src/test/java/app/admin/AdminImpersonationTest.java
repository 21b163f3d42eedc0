package app.admin;

import static com.mivevex.androix.AppStartTest.idle;
import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.impersonation.ImpersonationManager;
import app.signup.SignUpFragment;
import app.stats.StatsController;
import services.AppServices;
import stubserver.StubServer;

/**
 * The admin screen's impersonation: store staff (cleo) picks a fan id; the session is loaded
 * again and the app's requests are answered as that fan; no usage stats are kept meanwhile.
 * Its rows that open sign-up and delete play stats.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminImpersonationTest {
    private StubServer server;
    /**
     * The fragment the root activity shows once the admin intent has been delivered; every test
     * finds its rows in this fragment's view.
     */
    private AdminFragment admin;

    @Before
    public void openAdmin() throws Exception {
        server = AppStartTest.startStandIn();
        // The model is reset before the login, so collection entries and stat events from an
        // earlier test cannot leak into this test's counts.
        FanTestSession.freshModel();
        AppStartTest.logIn("cleo", "saltmarsh-19");
        ActivityController<RootActivity> root = AppStartTest.launch();
        // openAdmin starts an activity instead of swapping fragments in place. The started intent
        // is therefore taken from the shadow application and handed to the running root activity.
        // Without this step getCurrentFragment would not return the admin fragment, and the cast
        // below would fail.
        FanApp.getInstance().openAdmin();
        root.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Gives the new intent's screen change time to run before the current fragment is read.
        idle(300);
        admin = (AdminFragment) root.get().getCurrentFragment();
    }

    @After
    public void stopServer() {
        // The impersonation is cleared and committed before logout; setImpersonation alone returns
        // something that still has to be committed.
        ImpersonationManager.getInstance().setImpersonation(null).commit();
        AppStartTest.logOut();
        server.stop();
    }

    /** The app's dialogs are androidx's or the platform's. */
    private static void press(int button) throws InterruptedException {
        // Acts on the most recently shown dialog, whichever of the two AlertDialog classes it is;
        // a dialog of any other type fails the cast. The 100 ms idle lets the click's follow-up,
        // such as the next dialog, appear before the caller looks for it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button)).performClick();
        idle(100);
    }

    @Test
    public void staffSeeTheAppAsTheImpersonatedFan() throws Exception {
        // The custom radio opens a prompt for a fan id. The id is typed with spaces around it, and
        // the assertion below expects it stored as 1001, so the entry is trimmed on the way in.
        admin.getView().findViewById(R.id.admin_value_impersonation_radio_custom).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        AppStartTest.find(prompt.getWindow().getDecorView(), EditText.class).setText(" 1001 ");
        // The first positive press accepts the id; the second answers the confirmation dialog that
        // follows it.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE); // "switch and refresh?"
        assertEquals("1001", ImpersonationManager.getInstance().getImpersonationId());

        // the session is Ada's now, and the collection sync brings her album
        assertTrue(idleUntil(() -> "ada".equals(AppServices.getAccount().getUsername()), 10000));
        // A null result means the sync ended without an error; finding the album entry afterwards
        // shows the collection was fetched for the impersonated fan.
        assertNull(FanTestSession.syncCollection());
        assertTrue(ModelController.getInstance().hasCollectionEntry("a3001"));

        // nothing the admin does is counted as Ada's use
        int stored = ModelController.getInstance().getStatEventsBatch().size();
        // The batch size taken before recording is compared after a 300 ms wait. An unchanged size
        // shows the event was not stored while impersonating.
        StatsController.getInstance().recordEvent("feed_full_view");
        idle(300);
        assertEquals(stored, ModelController.getInstance().getStatEventsBatch().size());

        // "none" ends it
        admin.getView().findViewById(R.id.admin_value_impersonation_radio_none).performClick();
        // Choosing none needs one confirmation only, after which the session returns to the staff
        // account within ten seconds.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(ImpersonationManager.getInstance().getImpersonationId());
        assertTrue(idleUntil(() -> "cleo".equals(AppServices.getAccount().getUsername()), 10000));
    }

    @Test
    public void playStatsRowsDeleteOwnedAndUnownedPlays() throws Exception {
        ModelController model = ModelController.getInstance();
        assertNull(FanTestSession.syncCollection());
        // Adds one play to entry a3006; the check after the unowned-stats row expects exactly that
        // one play to remain.
        model.bumpPlayStats(4026, 3006, "a");
        // Three stat updates are made for id 4001 before the rows are used. After the
        // unowned-stats row, 4001's status must no longer be high while a3006 keeps its play, so
        // that row leaves owned plays alone.
        for (int i = 0; i < 3; i++) {
            model.startStatUpdate("a", 3001, 4001, ModelController.DownloadStatus.statusPrefix);
        }
        idle(300);
        admin.getView().findViewById(R.id.admin_item_delete_unowned_stats).performClick();
        assertFalse(model.getDownloadStatus(4001).isHigh());
        assertEquals(1, model.getCollectionEntryByKey("a3006").getPlayCount());
        // The owned-stats row then takes a3006's play count from 1 to 0.
        admin.getView().findViewById(R.id.admin_item_delete_owned_stats).performClick();
        assertEquals(0, model.getCollectionEntryByKey("a3006").getPlayCount());
    }

    @Test
    public void signUpRowOpensTheSignUpScreen() throws Exception {
        // The row only starts an activity; Robolectric does not launch it. The intent is therefore
        // built into an AuthActivity here, and the sign-up fragment is looked up by its class-name
        // tag.
        admin.getView().findViewById(R.id.admin_item_signup).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, next).setup();
        assertNotNull(auth.get().getSupportFragmentManager().findFragmentByTag(SignUpFragment.class.getName()));
    }
}
