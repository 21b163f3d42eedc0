/*
 * Runs the zero-price download end to end against a stub store server started fresh for each test,
 * with a new model and Ada logged in. Setup first runs the connection bootstrap and then waits out
 * the collection sync it starts, so the collection check at the end reflects only the download.
 * The first test goes from the buy screen through the email form into the thanks screen and its
 * download link. The second opens the thanks screen directly with hand-built extras and checks its
 * format picker.
 */
package com.mivevex.androix.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.DownloadInfo;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.connectivity.ConnectionManager;
import stubserver.StubServer;

/**
 * Paying nothing for a name-your-price album whose artist asks for an email: the buy
 * screen's zero price leads to the email form, the download screen asks the store for the links
 * with the email, country and postal code, and the album joins the fan's collection.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeDownloadTest {
    private StubServer server;
    private ActivityController<PurchaseFlowActivity> host;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // The slot starts as a non-null error, so the wait below ends only after the retry's
        // callback has reported, and it passes only when that report is null.
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
        // the collection sync the bootstrap started ends before the download adds to it
        assertNull(FanTestSession.syncCollection());
    }

    @After
    public void tearDown() {
        // The format-picker test never builds the buy screen, so host stays null there and this
        // guard keeps teardown from failing.
        if (host != null) {
            host.pause().stop().destroy();
        }
        FanTestSession.end(server);
    }

    @Test
    public void payingNothingWithAnEmailDownloadsTheAlbum() throws Exception {
        Intent buy = new Intent(RuntimeEnvironment.getApplication(), PurchaseFlowActivity.class);
        buy.putExtra("purchasable", new PurchaseInfoActivity.UnownedAlbumPurchasable(PlayerTestHost.albumDetails(3002, 2001)));
        host = Robolectric.buildActivity(PurchaseFlowActivity.class, buy).setup();
        PurchaseFlowActivity activity = host.get();
        EditText price = activity.findViewById(R.id.price_edit);
        assertTrue(FanTestSession.idleUntil(price::isShown, 10000));

        // Entering 0 is what makes the zero-price prompt, with its email link, appear.
        price.setText("0");
        TextView prompt = activity.findViewById(R.id.nyp_0_description);
        assertTrue(prompt.getText().toString(), prompt.isShown());
        // the prompt's link opens the email form, filled from Ada's account
        Spanned text = (Spanned) prompt.getText();
        // The prompt's text is a Spanned, and its first ClickableSpan is the link; calling onClick
        // on it directly stands in for the tap.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(prompt);
        assertTrue(activity.findViewById(R.id.nyp_0_extra_details).isShown());
        assertEquals("ada@fans.example", ((EditText) activity.findViewById(R.id.nyp_0_email)).getText().toString());
        ((EditText) activity.findViewById(R.id.nyp_0_zip)).setText("1200-195");
        View download = activity.findViewById(R.id.nyp_zero_button);
        assertTrue(download.isShown());
        download.performClick();

        // Robolectric records the started activity instead of launching it, so the thanks screen
        // is built by hand from this same intent, with the email and the other extras the buy
        // screen put in.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThanksForNothingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ada@fans.example", started.getStringExtra("email"));
        ThanksForNothingActivity thanks = Robolectric.buildActivity(ThanksForNothingActivity.class, started).setup().get();
        assertTrue("the store gives the links", FanTestSession.idleUntil(() -> thanks.findViewById(R.id.download_details).isShown(), 10000));
        assertEquals("Harbour Static", ((TextView) thanks.findViewById(R.id.title)).getText().toString());
        String format = ((TextView) thanks.findViewById(R.id.download_format_text)).getText().toString();
        assertTrue(format, format.contains("WAV (16-bit, 8 kHz)"));

        thanks.findViewById(R.id.download_button).performClick();
        Intent open = shadowOf(thanks).getNextStartedActivity();
        assertNotNull(open);
        // The link points at the stub server's own port, so the expected URL is built from
        // server.getPort().
        assertEquals("http://127.0.0.1:" + server.getPort() + "/download/a3002.zip", open.getDataString());
        // A second sync after the download is what brings a3002 into the local model; its result
        // is asserted null as in setup.
        assertNull(FanTestSession.syncCollection());
        assertTrue(ModelController.getInstance().hasCollectionEntry("a3002"));
    }

    @Test
    public void theFormatPickerChecksTheChosenFormat() throws Exception {
        // These extras stand in for what the buy screen hands over, so the thanks screen asks the
        // store for links without the price form.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThanksForNothingActivity.class);
        open.putExtra("email", "ada@fans.example");
        open.putExtra("country", "PT");
        open.putExtra("postal_code", "1200-195");
        open.putExtra("purchasable", new PurchaseInfoActivity.UnownedAlbumPurchasable(PlayerTestHost.albumDetails(3002, 2001)));
        ThanksForNothingActivity thanks = Robolectric.buildActivity(ThanksForNothingActivity.class, open).setup().get();
        assertTrue(FanTestSession.idleUntil(() -> thanks.findViewById(R.id.download_details).isShown(), 10000));
        String format = ((TextView) thanks.findViewById(R.id.download_format_text)).getText().toString();

        // the picker's checked row is the format the screen names, not a section label
        thanks.findViewById(R.id.download_format_container).performClick();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker is single-choice, so this is the one checked row; requiring it above 0 rules
        // out the first row before its item is read as a Format.
        int checked = rows.getCheckedItemPosition();
        assertTrue(checked > 0);
        DownloadInfo.Format row = (DownloadInfo.Format) rows.getAdapter().getItem(checked);
        assertTrue(format, format.contains(row.getDescription()));
    }
}
