/*
 * Runs MerchOrdersModule requests against a server started before each test and checks the parsed
 * responses. The seeded band has two orders: payment 8801, unshipped, with sale item 88011, and
 * payment 8802, already shipped. Each test logs in itself, so the refusal test can first try a
 * request while logged out. tearDown logs out and then stops the server so no session carries into
 * the next test.
 */
package com.mivevex.shared.network.artistapp;

import static com.mivevex.artistapp.ArtistTestSession.BAND_ID;
import static com.mivevex.artistapp.ArtistTestSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivevex.artistapp.ArtistTestSession;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.util.BCGson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/**
 * The artist app's merch orders against the stand-in server: listing and searching, shipping and
 * unshipping sale items, changing and reverting the ship-to address, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchOrdersModuleTest {
    /**
     * Started in setUp and stopped in tearDown, one per test.
     */
    private StubServer server;
    /**
     * Each module method returns a request; ArtistTestSession.call runs it and either yields the
     * response or throws the request's error, as the catch blocks below rely on.
     */
    private final MerchOrdersModule orders = new MerchOrdersModule(API.getInstance());

    @Before
    public void setUp() throws Exception {
        // No login here, because ordersNeedALoginAndMembershipOfTheBand must begin logged out.
        server = ArtistTestSession.startServer();
    }

    @After
    public void tearDown() {
        // Logout comes before stopping the server so the session does not outlive the test.
        ArtistTestSession.logout();
        server.stop();
    }

    @Test
    public void ordersAreListedBySearchShippedStateAndDate() throws Exception {
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        // The last argument false lists unshipped orders, yet the counts cover both states: one
        // shipped and one unshipped.
        MerchOrdersModule.MerchOrdersResponse unshipped = call(orders.merchOrders(BAND_ID, null, null, null, false));
        assertEquals(1, unshipped.getOrderCounts().getShipped());
        assertEquals(1, unshipped.getOrderCounts().getUnshipped());
        assertFalse(unshipped.hasMore());
        MerchOrder order = unshipped.getOrders().get(0);
        assertEquals(8801, order.getPaymentID());
        assertEquals("Cleo Varga", order.getBuyerName());
        // Built from epoch milliseconds, so the server's timestamp must parse to the exact
        // millisecond.
        assertEquals(new Date(1731500000000L), order.getDate());
        assertEquals(88011, order.getItems().get(0).getSaleItemID());
        assertFalse(order.isShipped());

        // Search text together with shipped=true narrows the shipped list to the matching buyer's
        // order; text that matches no buyer gives an empty list, not an error.
        assertEquals(List.of(8802L), paymentIds(call(orders.merchOrders(BAND_ID, null, null, "bram", true))));
        assertEquals(List.of(), paymentIds(call(orders.merchOrders(BAND_ID, null, null, "nobody", true))));
        // only orders strictly before the given time
        assertEquals(List.of(), paymentIds(call(orders.merchOrders(BAND_ID, null, order.getDate(), null, false))));
    }

    @Test
    public void itemsShipAndUnship() throws Exception {
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        // A fixed time, so the stored ship date can be compared exactly after the round trip.
        Date shipDate = new Date(1733000000000L);
        // Shipping item 88011 is enough for order 8801 to count as shipped, which takes the
        // unshipped count to zero and the shipped count to two.
        call(orders.markAsShipped(BAND_ID, 8801, new long[] {88011}, shipDate, "On its way"));
        MerchOrdersModule.MerchOrdersResponse shipped = call(orders.merchOrders(BAND_ID, null, null, null, true));
        assertEquals(2, shipped.getOrderCounts().getShipped());
        assertEquals(0, shipped.getOrderCounts().getUnshipped());
        // newest order first
        assertEquals(List.of(8802L, 8801L), paymentIds(shipped));
        // Index 1, because the list is newest first and 8801 is the older order.
        MerchOrder order = shipped.getOrders().get(1);
        assertTrue(order.isShipped());
        assertEquals(shipDate, order.getItems().get(0).getShipDate());

        // Unshipping the same item puts 8801 back in the unshipped list and clears its ship date
        // to null.
        call(orders.markAsUnshipped(BAND_ID, 8801, new long[] {88011}));
        order = call(orders.merchOrders(BAND_ID, null, null, null, false)).getOrders().get(0);
        assertEquals(8801, order.getPaymentID());
        assertNull(order.getItems().get(0).getShipDate());
    }

    @Test
    public void addressIsChangedAndReverted() throws Exception {
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        // The result is read back through shipTo by JSON field name, so this also checks that city
        // and country_code survive serialization.
        call(orders.updateOrderAddress(BAND_ID, 8801,
                new MerchOrder.Address("Cleo Varga", "Rua Nova 5", null, "Porto", null, "4000-001", "PT")));
        assertEquals("Porto", shipTo(8801, "city"));
        assertEquals("PT", shipTo(8801, "country_code"));

        // an address without a city is refused and the order keeps the last one
        try {
            // The city is an empty string; every other field matches the address just accepted.
            call(orders.updateOrderAddress(BAND_ID, 8801,
                    new MerchOrder.Address("Cleo Varga", "Rua Nova 5", null, "", null, "4000-001", "PT")));
            fail("an address without a city was taken");
        } catch (GsonErrorResponseException e) {
            // The server's refusal arrives as GsonErrorResponseException carrying the HTTP status,
            // here 400.
            assertEquals(400, e.getResponseCode());
        }
        assertEquals("Porto", shipTo(8801, "city"));

        // Revert gives back the city the order had before the update, not the last accepted
        // address.
        call(orders.revertOrderAddress(BAND_ID, 8801));
        assertEquals("Berlin", shipTo(8801, "city"));
    }

    @Test
    public void ordersNeedALoginAndMembershipOfTheBand() throws Exception {
        // Before any login the request fails with NotLoggedInException rather than a
        // GsonErrorResponseException.
        try {
            call(orders.merchOrders(BAND_ID, null, null, null, false));
            fail("orders were fetched while logged out");
        } catch (NotLoggedInException expected) {
        }
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        try {
            // Band 2002 is not the logged-in user's band, so the server answers 403.
            call(orders.markAsShipped(2002, 8801, new long[] {88011}, new Date(), null));
            fail("an order was shipped for another band");
        } catch (GsonErrorResponseException e) {
            assertEquals(403, e.getResponseCode());
        }
        // The refused ship changed nothing: one order is still unshipped.
        assertEquals(1, call(orders.merchOrders(BAND_ID, null, null, null, false)).getOrderCounts().getUnshipped());
    }

    /**
     * Keeps the response's order, so list comparisons also check ordering.
     */
    private static List<Long> paymentIds(MerchOrdersModule.MerchOrdersResponse response) {
        return response.getOrders().stream().map(MerchOrder::getPaymentID).collect(java.util.stream.Collectors.toList());
    }

    /** A field of the order's ship-to address, as the app would send it back. */
    private String shipTo(long paymentId, String field) throws Exception {
        for (MerchOrder order : call(orders.merchOrders(BAND_ID, null, null, null, false)).getOrders()) {
            if (order.getPaymentID() == paymentId) {
                // Serializes the address with the app's custom Gson and reads one field by its
                // JSON name, such as country_code.
                return BCGson.getCustomGson().toJsonTree(order.getShipTo()).getAsJsonObject().get(field).getAsString();
            }
        }
        // Reached when the unshipped list lacks the payment; shipped orders are not searched.
        throw new AssertionError("no order " + paymentId);
    }
}
