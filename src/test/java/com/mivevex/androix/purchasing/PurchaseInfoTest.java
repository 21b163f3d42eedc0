/*
 * Opens the purchase-details screen for one album against a fresh stub server with Ada logged in,
 * once the bootstrap has loaded what the buy buttons' prices need. Both tests go through openList,
 * which also sets the host field that teardown destroys, so teardown relies on openList having
 * run. The list's three rows are read by position as header, digital album and vinyl package. A
 * buy button is checked through the intent for result it starts: the purchase flow, carrying a
 * Purchasable whose metadata type and id say what is bought.
 */
package com.mivevex.androix.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.connectivity.ConnectionManager;
import stubserver.StubServer;

/**
 * The ways to buy an album: its details screen lists the digital album and the
 * album's merch as the store describes it, and buying the vinyl opens checkout for the package.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseInfoTest {
    private StubServer server;
    private ActivityController<PurchaseInfoActivity> host;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // the bootstrap brings the currencies the buy buttons' prices wait for
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        FanTestSession.end(server);
    }

    /** The package list of the album with the vinyl, once its three rows show. */
    private ListView openList() throws Exception {
        // Album 3001 is the one with the vinyl package; the intent comes from the activity's own
        // createIntent.
        Purchasable album = new PurchaseInfoActivity.UnownedAlbumPurchasable(PlayerTestHost.albumDetails(3001, 2001));
        host = Robolectric.buildActivity(PurchaseInfoActivity.class,
                PurchaseInfoActivity.createIntent(RuntimeEnvironment.getApplication(), album, "album", 0)).setup();
        ListView list = host.get().findViewById(R.id.list_view);
        // Waiting for exactly three children means the header, digital album and vinyl rows are
        // all laid out before the tests read them by position 0 to 2.
        assertTrue(FanTestSession.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
        return list;
    }

    @Test
    public void listsTheAlbumAndItsMerchAndBuysThePackage() throws Exception {
        ListView list = openList();
        PurchaseInfoActivity activity = host.get();

        // FanTestSession.texts gathers a row's texts one per line, as the expected strings show,
        // so the header's first two lines are the title and the byline.
        String header = FanTestSession.texts(list.getChildAt(0));
        assertTrue(header, header.startsWith("Tagus Lights\nby Glass Harbor"));
        assertEquals("Digital album", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        String vinyl = FanTestSession.texts(list.getChildAt(2));
        assertTrue(vinyl, vinyl.contains("Tagus Lights 12\" vinyl\nVinyl LP + digital album\nBlue 180 g vinyl with download."));
        assertTrue(vinyl, vinyl.contains("Ships in 7 days"));

        list.getChildAt(2).findViewById(R.id.buy_button).performClick();
        ShadowActivity.IntentForResult checkout = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PurchaseFlowActivity.class.getName(), checkout.intent.getComponent().getClassName());
        Purchasable pkg = (Purchasable) checkout.intent.getSerializableExtra("purchasable");
        // Type p with id 5001 marks the package purchase, where the digital row's test expects
        // type a with the album's own id.
        assertEquals("p", pkg.getPurchasableMetadata().getType());
        assertEquals(5001, pkg.getPurchasableMetadata().getId());
        // a completed checkout closes the details too
        shadowOf(activity).receiveResult(checkout.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDigitalAlbumRowBuysTheAlbum() throws Exception {
        ListView list = openList();
        // Row 1 is the digital album, so its button passes the album itself rather than a package.
        list.getChildAt(1).findViewById(R.id.buy_button).performClick();
        Intent buy = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseFlowActivity.class.getName(), buy.getComponent().getClassName());
        Purchasable album = (Purchasable) buy.getSerializableExtra("purchasable");
        assertEquals("a", album.getPurchasableMetadata().getType());
        assertEquals(3001, album.getPurchasableMetadata().getId());
    }
}
