package com.mivevex.artistapp.data;

import java.util.Date;
import java.util.List;

/**
 * One merch order of a band: the payment, the sale items bought with it and where they ship.
 */
public class MerchOrder {

    private long mPaymentID;
    private Date mDate;
    private String mBuyerName;
    private String mBuyerNote;
    private Address mShipTo;
    private List<Item> mItems;
    private boolean mShipped;

    public long getPaymentID() {
        return mPaymentID;
    }

    public Date getDate() {
        return mDate;
    }

    public String getBuyerName() {
        return mBuyerName;
    }

    public String getBuyerNote() {
        return mBuyerNote;
    }

    public Address getShipTo() {
        return mShipTo;
    }

    public List<Item> getItems() {
        return mItems;
    }

    /**
     * True once every item has shipped.
     */
    public boolean isShipped() {
        return mShipped;
    }

    /**
     * One sale item of an order; mark_as_shipped takes these ids.
     */
    public static class Item {
        private long mSaleItemID;
        private String mItemTitle;
        private int mQuantity;
        /**
         * Null while unshipped.
         */
        private Date mShipDate;

        public long getSaleItemID() {
            return mSaleItemID;
        }

        public String getItemTitle() {
            return mItemTitle;
        }

        public int getQuantity() {
            return mQuantity;
        }

        public Date getShipDate() {
            return mShipDate;
        }
    }

    /**
     * A shipping address, as read from an order and as sent to update_order_address.
     */
    public static class Address {
        private String name;
        private String street;
        private String street2;
        private String city;
        private String state;
        private String zip;
        private String countryCode;

        public Address(String name, String street, String street2, String city, String state, String zip, String countryCode) {
            this.name = name;
            this.street = street;
            this.street2 = street2;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.countryCode = countryCode;
        }
    }
}
