package com.mivevex.androix.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mivevex.androix.purchasing.WebForms.get;
import static com.mivevex.androix.purchasing.WebForms.post;
import static com.mivevex.androix.purchasing.WebForms.request;
import static com.mivevex.androix.purchasing.WebForms.webView;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.shared.network.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.connectivity.ConnectionManager;
import services.AppServices;
import stubserver.StubServer;

/**
 * The checkout's two web forms: paying with a saved card first asks for its security
 * code in the CVV sheet, whose page answers bc-cvv://verified before the order goes to the server;
 * and a package's shipping address comes from the address form page, whose answer the app reads
 * back from the API and puts into the order. Robolectric's web views run no pages, so the test
 * posts each page's form as the web view would and hands its answer to the page's client.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedCardAndAddressTest {
    private StubServer server;
    private ActivityController<PurchaseFlowActivity> host;
    private PurchaseFlowActivity activity;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        FanTestSession.end(server);
    }

    private void openCheckout(Purchasable purchasable, String total) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseFlowActivity.class);
        intent.putExtra("purchasable", purchasable);
        host = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup();
        activity = host.get();
        assertTrue(FanTestSession.idleUntil(() -> activity.findViewById(R.id.checkout_button).isEnabled(), 10000));
        activity.findViewById(R.id.checkout_button).performClick();
        assertTrue(FanTestSession.idleUntil(() -> total.equals(total()), 10000));
    }

    @Test
    public void aSavedCardIsCheckedByItsSecurityCodeBeforeTheOrderGoesOut() throws Exception {
        // a card billed in Portugal: the order is taxed there from the start, as the submit taxes it
        WebForms.saveCard("Ada Byrne", "PT");
        openCheckout(new PurchaseInfoActivity.UnownedAlbumPurchasable(PlayerTestHost.albumDetails(3004, 2003)), "£9.84");
        clickComplete();
        assertTrue("the CVV sheet opens", FanTestSession.idleUntil(() -> activity.checkout.isAdded()
                && shadowOf(webView(activity.checkout.getView())).getLastLoadedUrl() != null, 10000));
        WebView web = webView(activity.checkout.getView());
        // the page is asked for with the app's API headers, so it knows whose card to check
        String page = get(new URL(shadowOf(web).getLastLoadedUrl()), shadowOf(web).getLastAdditionalHttpHeaders());
        assertTrue(page, page.contains("Visa ending 1111"));
        Matcher session = Pattern.compile("name=\"session\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(session.find());
        String answer = post(new URL(shadowOf(web).getLastLoadedUrl()), Map.of("session", session.group(1), "cvv", "321"));
        assertEquals("bc-cvv://verified", answer);

        // verified, the order goes to the server with the saved card, which the server declines
        assertFalse("nothing was sent before", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(answer)));
        assertTrue("the decline is shown", FanTestSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("The card was declined; nothing was charged.", message.getText().toString());
    }

    @Test
    public void theAddressFormsAddressShipsThePackage() throws Exception {
        PackageDetails[] vinyl = new PackageDetails[1];
        AppServices.getPackageDetailsController().fetchPackages(2001, new long[]{5001}).onValue(found -> vinyl[0] = found[0]);
        assertTrue(FanTestSession.idleUntil(() -> vinyl[0] != null, 10000));
        // before an address is given, the order ships to Ada's country, the US: 22 euros and 12 shipping
        openCheckout(vinyl[0], "€34.00");

        shippingAddress().performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShippingAddressFormActivity.class.getName(), started.intent.getComponent().getClassName());
        ShippingAddressFormActivity form = Robolectric.buildActivity(ShippingAddressFormActivity.class, started.intent).setup().get();
        WebView web = webView(form.findViewById(R.id.shipping_address_container));
        String formUrl = shadowOf(web).getLastLoadedUrl();
        assertNotNull(formUrl);
        String answer = post(new URL(formUrl), Map.of("name", "Ada Byrne", "street", "Rua do Ouro 5",
                "city", "Lisbon", "zip", "1100-060", "country_code", "PT", "save_address", "1"));
        assertTrue(answer, answer.startsWith("bc-shipping-address://established?"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(answer)));
        assertTrue("the address is read back", FanTestSession.idleUntil(() -> shadowOf(form).getResultIntent() != null, 10000));
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 1, shadowOf(form).getResultIntent());

        // the order now ships within Portugal: 5 euros shipping, and 23 % VAT on both
        assertTrue(FanTestSession.idleUntil(() -> "€33.21".equals(total()), 10000));
        String address = text(shippingAddress());
        assertTrue(address, address.contains("Rua do Ouro 5"));
        // the summary names the package, as the server's order has it
        assertEquals("Vinyl LP", text(activity.findViewById(R.id.recycler_view).findViewById(R.id.details)));
    }

    /** The order's total, in the last rows of the order. */
    private String total() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        if (list != null && list.getAdapter() != null) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        }
        return text(activity.findViewById(R.id.total));
    }

    /** The order's "ship to" row, in its first rows. */
    private View shippingAddress() throws InterruptedException {
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).scrollToPosition(0);
        assertTrue(FanTestSession.idleUntil(() -> activity.findViewById(R.id.shipping_address) != null, 5000));
        return activity.findViewById(R.id.shipping_address);
    }

    private void clickComplete() throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(FanTestSession.idleUntil(() -> activity.findViewById(R.id.complete_button) != null
                && activity.findViewById(R.id.complete_button).isEnabled(), 10000));
        activity.findViewById(R.id.complete_button).performClick();
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
