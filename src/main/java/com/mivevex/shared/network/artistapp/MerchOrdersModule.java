/*
 * Builds authenticated requests for listing a band's merchandise orders and for changing their
 * shipping state and delivery address. Each public method asks the shared API object for a request
 * bound to one endpoint and one response type. It then attaches a small params object holding the
 * call's arguments, marks the request as needing authentication and returns it to the caller. The
 * nested params classes only carry those values, and the response classes are read back through
 * their getters.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class MerchOrdersModule {

    /**
     * Shared request factory for every call in this class, set once in the constructor.
     */
    private final API mAPI;

    public MerchOrdersModule(API api) {
        mAPI = api;
    }

    /**
     * Reply to merchOrders: one batch of orders plus the shipped and unshipped totals, with
     * hasMore returning the server's flag for further orders.
     */
    public static class MerchOrdersResponse extends EmptyResponse {

        private OrderCounts mOrderCounts;
        private List<MerchOrder> mOrders;

        private boolean mHasMore;

        public OrderCounts getOrderCounts() {
            return mOrderCounts;
        }

        public List<MerchOrder> getOrders() {
            return mOrders;
        }

        public boolean hasMore() {
            return mHasMore;
        }
    }

    public static class OrderCounts {

        private int mShipped;
        private int mUnshipped;

        public int getShipped() {
            return mShipped;
        }

        public int getUnshipped() {
            return mUnshipped;
        }
    }

    /**
     * Arguments of merchOrders. bandID is a primitive and always present, while artistBandID is a
     * boxed Long so it can be null. beforeTime and searchTerms may also be null, since nothing
     * here checks them.
     */
    public static class MerchOrdersParams {

        private final long mBandID;
        private final Long mArtistBandID;
        private final Date mBeforeTime;
        private final String mSearchTerms;
        private final boolean mShipped;

        private MerchOrdersParams(long bandID, Long artistBandID, Date beforeTime, String searchTerms, boolean shipped) {
            mBandID = bandID;
            mArtistBandID = artistBandID;
            mBeforeTime = beforeTime;
            mSearchTerms = searchTerms;
            mShipped = shipped;
        }
    }

    /**
     * All five request methods follow the same steps: create, set params, require auth, return.
     */
    public GsonRequest<MerchOrdersResponse> merchOrders(long bandID,
        Long artistBandID,
        Date beforeTime,
        String searchTerms,
        boolean shipped) {

        GsonRequest<MerchOrdersResponse> request = mAPI.createRequest("api/artistapp/2/merch_orders", TypeToken.get(MerchOrdersResponse.class));

        request.setParams(new MerchOrdersParams(bandID, artistBandID, beforeTime, searchTerms, shipped));
        request.setRequiresAuth(true);
        return request;
    }

    /**
     * Marks the listed sale items of one payment as shipped; the shipping date and the
     * notification text travel in the same params object.
     */
    public GsonRequest<MerchOrderUpdateResponse> markAsShipped(long bandID, long paymentID, long[] saleItemIDs, Date date, String notificationMessage) {
        GsonRequest<MerchOrderUpdateResponse> request = mAPI.createRequest("api/artistapp/2/mark_as_shipped", TypeToken.get(MerchOrderUpdateResponse.class));

        request.setParams(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, date, notificationMessage));
        request.setRequiresAuth(true);
        return request;
    }

    public GsonRequest<MerchOrderUpdateResponse> markAsUnshipped(long bandID, long paymentID, long[] saleItemIDs) {
        GsonRequest<MerchOrderUpdateResponse> request = mAPI.createRequest("api/artistapp/2/mark_as_unshipped", TypeToken.get(MerchOrderUpdateResponse.class));

        // Reuses the shipping params with the date and message left null, because unshipping
        // carries only the band, payment and item IDs.
        request.setParams(new MerchOrderShippingParams(bandID, paymentID, saleItemIDs, null, null));
        request.setRequiresAuth(true);
        return request;
    }

    public GsonRequest<MerchOrderUpdateResponse> updateOrderAddress(long bandID, long paymentID, MerchOrder.Address address) {
        GsonRequest<MerchOrderUpdateResponse> request = mAPI.createRequest("api/artistapp/2/update_order_address", TypeToken.get(MerchOrderUpdateResponse.class));

        request.setParams(new MerchOrderUpdateParams(bandID, paymentID, address));
        // Only this call flags its request as sensitive, and it is the only one whose params carry
        // a full address.
        request.setSensitive(true);
        request.setRequiresAuth(true);
        return request;
    }

    public GsonRequest<MerchOrderUpdateResponse> revertOrderAddress(long bandID, long paymentID) {
        GsonRequest<MerchOrderUpdateResponse> request = mAPI.createRequest("api/artistapp/2/revert_order_address", TypeToken.get(MerchOrderUpdateResponse.class));
        // A null address is what this revert sends; only the band and payment IDs are given.
        request.setParams(new MerchOrderUpdateParams(bandID, paymentID, null));
        request.setRequiresAuth(true);
        return request;
    }


    /**
     * Shared reply type of the four update calls; mUpdateCount has no getter, so callers see only
     * what EmptyResponse exposes.
     */
    public static class MerchOrderUpdateResponse extends EmptyResponse {
        private int mUpdateCount = 0;
    }

    public static class MerchOrderUpdateParams {

        private final long mBandID;
        private final long mPaymentID;

        private final MerchOrder.Address mAddress;

        private MerchOrderUpdateParams(long bandID, long paymentID, MerchOrder.Address address) {
            mBandID = bandID;
            mPaymentID = paymentID;
            mAddress = address;
        }
    }

    public static class MerchOrderShippingParams {

        private final long mBandID;
        private final long mPaymentID;

        /**
         * The caller's array is stored as is, not copied, so any change to it before the request
         * is sent also changes these params.
         */
        private final long[] mSaleItemIDs;
        private final Date mDate;
        private final String mNotificationMessage;

        private MerchOrderShippingParams(long bandID, long paymentID,
                long[] saleItemIDs,
                Date date,
                String notificationMessage) {

            mBandID = bandID;
            mPaymentID = paymentID;

            mSaleItemIDs = saleItemIDs;
            mDate = date;
            mNotificationMessage = notificationMessage;
        }
    }
}
