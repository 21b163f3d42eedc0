package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.CreditCardPaymentDetail;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SaleItemType;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCGson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The checkout's rules: the server's grouped order carries shipping and tax, an order
 * with an address or payment missing is stopped before anything is sent, PayPal's return needs no
 * second request, and the server's checkout errors become the app's own with their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutRulesTest {
    private StubServer server;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own CheckoutApi.
     */
    private final CheckoutApi api = new CheckoutApi();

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

    private Order groupedOrder(SaleItemType type, long id, Money price, String country) throws Exception {
        // The cart always holds one unit of one item, so the first grouped order is the only one
        // needed. The buyer currency is USD, while the item prices given are in EUR or GBP.
        SaleItem item = new SaleItem();
        item.setItemType(type);
        item.setItemId(id);
        item.setQuantity(1);
        item.setUnitPrice(price);
        ArrayList<SaleItem> items = new ArrayList<>(List.of(item));
        // The grouping request runs through FanTestSession.offMain, which returns the grouped
        // response.
        return FanTestSession.offMain(() -> api.fetchGroupOrders(items, new BuyerInfo("USD", null),
                new ClientPrefs(country, null))).getOrders().get(0);
    }

    @Test
    public void unfinishedOrdersStopBeforeAnythingIsSent() throws Exception {
        // vinyl from Portugal to Portugal: 22 + 5 shipping, 23 % VAT on both
        Order vinyl = groupedOrder(SaleItemType.PACKAGE, 5001, new Money(22.0, "EUR"), "PT");
        assertTrue(vinyl.hasShipping());
        // Amounts are in cents. The 2200 subtotal plus 500 shipping gives 2700; 23 % of 2700 is
        // 621 tax; 2700 + 621 = 3321.
        assertEquals(2200, vinyl.getTotals().getSubTotal().getAmount());
        assertEquals(500, vinyl.getTotals().getShipping().getAmount());
        assertEquals(621, vinyl.getTotals().getTax().getAmount());
        assertEquals(3321, vinyl.getTotals().getTotal().getAmount());

        // With a null payment detail, both the shipping address and the payment are reported
        // unfinished.
        List<CheckoutConstants> problems = api.findUnfinishedItems(vinyl, null);
        assertTrue(problems.contains(CheckoutConstants.UNFINISHED_SHIPPING_ADDRESS));
        assertTrue(problems.contains(CheckoutConstants.UNFINISHED_PAYMENT_INFO));
        try {
            // submitOrder must throw UnfinishedItemsException carrying the same list
            // findUnfinishedItems returned. The check therefore happens before any request is
            // made.
            api.submitOrder(vinyl, null, "", null, null);
            fail("an order without address and payment was sent");
        } catch (UnfinishedItemsException e) {
            assertEquals(problems, e.unfinishedItems);
        }

        Order album = groupedOrder(SaleItemType.ALBUM, 3004, new Money(8.0, "GBP"), "US");
        assertFalse(album.hasShipping());
        // A US buyer's album has no shipping and no tax, so the 800 cent price is the whole total.
        // A card detail leaves nothing unfinished even without an address.
        assertEquals(800, album.getTotals().getTotal().getAmount());
        assertTrue(api.findUnfinishedItems(album, new CreditCardPaymentDetail("card_x", "US", false, null)).isEmpty());
        // PayPal's return already holds the cart: the submit is answered on the device
        SubmitOrderResponse paypal = api.submitOrder(album, new PayPalPaymentDetail(77L, "sig-77"), "", null, null);
        // The cart id in the response is the one given in the PayPal detail.
        assertEquals(Long.valueOf(77), paypal.getCartId());
    }

    @Test
    public void serverCheckoutErrorsBecomeTheAppsOwn() throws Exception {
        // The request object for the saved-card endpoint is only needed to construct the
        // exceptions; the error bodies are parsed with the app's own Gson.
        ApiRequest<EmptyResponse> request = com.mivevex.shared.network.API.getInstance()
                .createRequest(CheckoutApi.buildEndpoint("submit_saved_card_order"), new TypeToken<EmptyResponse>() {});
        Throwable soldOut = new GsonErrorResponseException(request, BCGson.getCustomGson().fromJson(
                "{\"error\":true,\"error_message\":\"CheckoutClient::SoldOutError\"}", EmptyResponse.class));
        // The sold-out error name in the body maps to SoldOutException.
        assertTrue(CheckoutClientException.toCheckoutException(soldOut) instanceof SoldOutException);
        Throwable refused = CheckoutClientException.toCheckoutException(new GsonErrorResponseException(request,
                BCGson.getCustomGson().fromJson("{\"error\":true,\"error_message\":\"CheckoutClient::CreditCardSecurityCodeMismatchError\"}",
                        EmptyResponse.class)));
        // A security-code mismatch is still recognisable after mapping, and its message begins
        // with the card-declined sentence.
        assertTrue(CheckoutClientException.isSecurityCodeMismatch(refused));
        assertTrue(refused.getLocalizedMessage().startsWith("Your card was declined."));

        // an error the checkout doesn't know reaches the fan in the server's words
        Throwable declined = null;
        try {
            Order album = groupedOrder(SaleItemType.ALBUM, 3004, new Money(8.0, "GBP"), "US");
            // The unknown card makes the server refuse the submit. offMain surfaces the failure as
            // an ExecutionException, so its cause is what gets mapped.
            FanTestSession.offMain(() -> api.submitOrder(album, new CreditCardPaymentDetail("card_unknown", "US", false, null),
                    "", null, null));
        } catch (java.util.concurrent.ExecutionException e) {
            declined = CheckoutClientException.toCheckoutException(e.getCause());
        }
        // If the submit had succeeded, declined would stay null and this check would fail. An
        // unknown error stays a GsonErrorResponseException, mapping it again returns the same
        // object, and its message is the server's text.
        assertTrue(declined instanceof GsonErrorResponseException);
        assertSame(declined, CheckoutClientException.toCheckoutException(declined));
        assertEquals("token invalid", declined.getLocalizedMessage());
    }
}
