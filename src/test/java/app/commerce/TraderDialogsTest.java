/*
 * Tests the purchase screen's seller and return-policy dialogs against a local StubServer. Setup
 * starts the server, resets the model, logs in, then waits until the connection manager's retry
 * callback reports a null error, so the app's start-up requests have finished before the test
 * fetches anything. The test loads one package, opens PurchaseFlowActivity with it, taps the
 * seller line and reads the trader dialog it finds among the activity's fragments. It then taps
 * the return-policy view and checks the WebView's URL, the page behind that URL, and that the view
 * turns visible only once loading finishes. Teardown ends the activity's lifecycle before ending
 * the session.
 */
package app.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mivevex.androix.purchasing.WebForms.webView;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.PurchaseFlowActivity;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.model.FanTestSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.connectivity.ConnectionManager;
import services.AppServices;
import stubserver.StubServer;

/**
 * Who sells a package and its return policy: "Sold by" on the buy screen opens the
 * trader's details as the store gives them, and "Return policy" opens the trader's policy page.
 */
@RunWith(RobolectricTestRunner.class)
public class TraderDialogsTest {
    private StubServer server;
    /**
     * Assigned only inside the test, once the activity is built; tearDown drives it through its
     * remaining lifecycle.
     */
    private ActivityController<PurchaseFlowActivity> host;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // Starts as a non-null error so the wait below cannot pass before the callback has run; a
        // one-element array is used because a lambda can only capture an effectively final local.
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        // A null error passed to the callback counts as success; the wait gives up after 15000 ms
        // and the assertion then fails.
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the activity before the server goes, so its screens are torn
        // down while the session still exists.
        host.pause().stop().destroy();
        FanTestSession.end(server);
    }

    @Test
    public void soldByShowsTheTraderAndReturnPolicyItsPage() throws Exception {
        PackageDetails[] vinyl = new PackageDetails[1];
        // Requests details for a single package id; onValue keeps the first element of the
        // returned array, and the next line polls until it has been stored.
        AppServices.getPackageDetailsController().fetchPackages(2001, new long[]{5001}).onValue(found -> vinyl[0] = found[0]);
        assertTrue(FanTestSession.idleUntil(() -> vinyl[0] != null, 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseFlowActivity.class);
        intent.putExtra("purchasable", vinyl[0]);
        // Robolectric's setup() drives the activity through create, start and resume so its views
        // exist.
        host = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup();
        PurchaseFlowActivity activity = host.get();
        TextView soldBy = activity.findViewById(R.id.sold_by);
        // Glass Harbor's records are sold by its label
        assertTrue(FanTestSession.idleUntil(soldBy::isShown, 10000));
        assertEquals("Sold by Low Tide Records", soldBy.getText().toString());

        soldBy.performClick();
        // A predicate that is always false just runs the main looper for 200 ms, letting the
        // click's fragment transaction commit.
        FanTestSession.idleUntil(() -> false, 200);
        View trader = dialog(activity, TraderDetailsDialog.class).getView();
        String shown = FanTestSession.texts(trader);
        assertTrue(shown, shown.contains("Low Tide Records\n"));
        assertTrue(shown, shown.contains("Email: lowtide@artists.example\nRegistration number: REG-2100"));
        TextView disclosure = trader.findViewById(R.id.disclosure);
        // Collects every link span over the whole disclosure text; only the first one is checked.
        URLSpan[] help = ((Spanned) disclosure.getText()).getSpans(0, disclosure.length(), URLSpan.class);
        assertEquals("https://help.example/hc/en-us/articles/21150678906519?from=app", help[0].getURL());

        activity.findViewById(R.id.return_policy).performClick();
        FanTestSession.idleUntil(() -> false, 200);
        // WebForms.webView pulls the WebView out of the policy dialog's view tree.
        WebView web = webView(dialog(activity, ReturnPolicyDialog.class).getView());
        String policyUrl = shadowOf(web).getLastLoadedUrl();
        // The policy URL points at the local server's port, so the page below comes from the same
        // server.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/policy?band_id=2100", policyUrl);
        // offMain runs the blocking read away from the main thread; the whole body is read and
        // decoded as UTF-8.
        String page = FanTestSession.offMain(() -> new String(new URL(policyUrl).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(page, page.contains("Return policy of Low Tide Records"));
        // the page shows once it has loaded
        assertTrue(web.getVisibility() != View.VISIBLE);
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself to trigger the change to visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, policyUrl);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /**
     * Returns the first attached fragment of the given type, or fails with an AssertionError
     * naming that type when none is attached.
     */
    private static Fragment dialog(PurchaseFlowActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
}
