package com.mivevex.androix.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.shared.network.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Year;
import java.util.Map;

import stubserver.StubServer;

/**
 * Buying an album: the buy screen shows the price in the item's currency and about
 * what it is in the buyer's, Checkout groups the order on the server and shows its totals, a new
 * card entered in the card form comes back to the order, and placing the order, with the card or
 * through PayPal, ends in the server's decline, shown to the fan, with no receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private StubServer server;
    private ActivityController<PurchaseFlowActivity> host;
    private PurchaseFlowActivity activity;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseFlowActivity.class);
        intent.putExtra("purchasable", new PurchaseInfoActivity.UnownedAlbumPurchasable(PlayerTestHost.albumDetails(3004, 2003)));
        host = Robolectric.buildActivity(PurchaseFlowActivity.class, intent).setup();
        activity = host.get();
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
        server.stop();
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private boolean waitForText(int id, String text) throws InterruptedException {
        return FanTestSession.idleUntil(() -> text.equals(text(id)), 10000);
    }

    /** The recycler row that holds the view with this id. */
    private View rowOf(int id) {
        View view = activity.findViewById(id);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void theBuyScreenShowsThePriceAndTheConfirmedOrderItsTotals() throws Exception {
        assertTrue(waitForText(R.id.price_fixed, "£8.00"));
        // 8 pounds at the stand-in's 1.27 dollars a pound, for a buyer paying in dollars
        assertTrue(waitForText(R.id.currency_conversion_info, "About $10.16 in USD"));
        assertEquals("Crossing", text(R.id.title));

        activity.findViewById(R.id.checkout_button).performClick();
        assertTrue(waitForText(R.id.total, "£8.00"));
        assertEquals("£8.00", text(R.id.subtotal));
        assertEquals("£8.00", text(R.id.price));
    }

    @Test
    public void aNewCardComesBackToTheOrderWhichTheServerDeclines() throws Exception {
        assertTrue(waitForText(R.id.price_fixed, "£8.00"));
        activity.findViewById(R.id.checkout_button).performClick();
        assertTrue(waitForText(R.id.total, "£8.00"));

        // "Add a card" opens the card form
        rowOf(R.id.card_label).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CreditCardFormActivity.class.getName(), started.intent.getComponent().getClassName());
        CreditCardFormActivity form = Robolectric.buildActivity(CreditCardFormActivity.class, started.intent).setup().get();
        FanTestSession.idleUntil(() -> false, 500);
        WebView web = WebForms.webView(form.getWindow().getDecorView());
        assertNotNull(web);

        // what the card page does in the web view: the fan fills it in, and it answers with the
        // app's card-token link, which the page's client takes over
        String tokenLink = submitCardPage(Map.of("full_name", "Ada Byrne", "number", "4111 1111 1111 1111",
                "month", "12", "year", String.valueOf(Year.now().getValue() + 2), "cvv", "123", "billing_country", "GB"));
        assertTrue(tokenLink, tokenLink.startsWith("bc-card-token://established?"));
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WebForms.request(tokenLink));
        assertTrue(handled);
        FanTestSession.idleUntil(() -> shadowOf(form).getResultIntent() != null, 5000);
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 1, shadowOf(form).getResultIntent());

        // a billing address in Britain brings VAT into the regrouped order
        assertTrue(waitForText(R.id.total, "£9.60"));
        assertEquals("£1.60", text(R.id.tax));
        assertEquals("Card ending in 1111", text(R.id.card_label));

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(FanTestSession.idleUntil(() -> activity.findViewById(R.id.complete_button) != null
                && activity.findViewById(R.id.complete_button).isEnabled(), 10000));
        activity.findViewById(R.id.complete_button).performClick();
        assertTrue("the decline is shown", FanTestSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("The card was declined"));
    }

    @Test
    public void payPalTakesTheOrderAndDeclinesIt() throws Exception {
        assertTrue(waitForText(R.id.price_fixed, "£8.00"));
        activity.findViewById(R.id.checkout_button).performClick();
        assertTrue(waitForText(R.id.total, "£8.00"));

        View payPalRow = rowWithText(activity.findViewById(R.id.recycler_view), "PayPal");
        assertNotNull(payPalRow);
        payPalRow.performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(FanTestSession.idleUntil(() -> activity.findViewById(R.id.complete_button) != null
                && activity.findViewById(R.id.complete_button).isEnabled(), 10000));
        activity.findViewById(R.id.complete_button).performClick();

        // the server starts the PayPal checkout, and its page opens in the PayPal web view
        View payPalPane = activity.findViewById(R.id.paypal_fragment);
        assertTrue(FanTestSession.idleUntil(() -> WebForms.webView(payPalPane) != null
                && shadowOf(WebForms.webView(payPalPane)).getLastLoadedUrl() != null, 10000));
        WebView web = WebForms.webView(payPalPane);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.toString(), page.getPath().endsWith("/paypal/checkout"));

        // the fan continues on PayPal's page, which declines and sends the web view back
        String back = WebForms.post(new URL(page.toString()), Map.of("cart_id", page.getQueryParameter("cart_id"),
                "token", page.getQueryParameter("token")));
        assertTrue(back, back.contains("/cart/checkout_booboo"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
        FanTestSession.idleUntil(() -> false, 300);
        // (the pane itself opens when the first page finishes loading, which the stand-in's page,
        // on neither /cart/checkout nor paypal.com, never counts as)
        String shown = texts(activity.getSupportFragmentManager().findFragmentById(R.id.paypal_fragment).getView());
        assertTrue(shown, shown.contains("PayPal declined the payment of 8.00 GBP"));

        // and the unpaid cart has no receipt: no payment completes here, so the receipt screen is
        // opened as PayPal's return to the app opens it (a download page with the cart and its
        // signature), for this declined cart; it asks the server and shows the refusal
        Uri declined = Uri.parse(back);
        String paid = API.getInstance().buildUrl("/download") + "?cart_id=" + declined.getQueryParameter("cart_id")
                + "&sig=" + declined.getQueryParameter("sig");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, paid));
        assertTrue(FanTestSession.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(activity.receiptFragment.isAdded());
        assertTrue("the receipt pane replaces PayPal's", activity.findViewById(R.id.main_fragment).isShown());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("this order was not paid (declined)", message.getText().toString());
    }

    private static View rowWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Posts the card page's form and returns where the page sends the web view. */
    private static String submitCardPage(Map<String, String> fields) throws Exception {
        return WebForms.post(API.getInstance().buildUrl("/page/spreedly_cc_form/1/card"), fields);
    }
}
