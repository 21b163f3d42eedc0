/*
 * Payment detail for paying with a stored card: the method is fixed to SAVED_CARD, and the card id
 * and country code are set once. The buyer is reported as null, and the path is built for the
 * submit_saved_card_order endpoint.
 */
package com.mivevex.shared.checkout.data;

import app.checkout.CheckoutApi;

public class SavedCardPaymentDetail extends PaymentDetail {
    private long savedCardId;
    private String countryCode;

    public SavedCardPaymentDetail(long savedCardId, String countryCode) {
        super(PaymentMethod.SAVED_CARD);

        this.savedCardId = savedCardId;
        this.countryCode = countryCode;
    }

    @Override
    public Buyer getBuyer() {
        return null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getPath() {
        return CheckoutApi.buildEndpoint("submit_saved_card_order");
    }

    public long getSavedCardId() {
        return savedCardId;
    }
}
