/*
 * Carries a card payment for the credit-card order endpoint: the card token, a country code,
 * whether to save the card, and the buyer. The method is fixed to CREDIT_CARD through the base
 * constructor.
 */
package com.mivevex.shared.checkout.data;

import app.checkout.CheckoutApi;

public class CreditCardPaymentDetail extends PaymentDetail {

    public CreditCardPaymentDetail(String token, String country, boolean saveCard, Buyer buyer ) {
        super(PaymentMethod.CREDIT_CARD);
        this.token = token;
        countryCode = country;
        this.saveCard = saveCard;
        this.buyer = buyer;
    }

    private String countryCode;
    private String token;
    private boolean saveCard;
    /**
     * Marked transient, so Java serialization and Gson's default settings leave the buyer out. It
     * can be read only through getBuyer.
     */
    private transient Buyer buyer;

    @Override
    public String getPath() {
        // The relative endpoint name is resolved by CheckoutApi.buildEndpoint.
        return CheckoutApi.buildEndpoint("submit_credit_card_order");
    }

    @Override
    public Buyer getBuyer() {return buyer;}

    public String getCountryCode() {
        return countryCode;
    }

    public String getToken() {
        return token;
    }

    public boolean isSaveCard() {
        return saveCard;
    }

    public void setCountryCode(String country) {
        countryCode = country;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
