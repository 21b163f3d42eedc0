/*
 * Holds a mutable, serializable pair made of the buyer's currency and billing country. Both values
 * are set through the constructor and can be replaced later through the setters.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class BuyerInfo implements Serializable {

    private String buyerCurrency;
    private String billingCountry;

    public BuyerInfo(String buyerCurrency, String billingCountry) {
        this.buyerCurrency = buyerCurrency;
        this.billingCountry = billingCountry;
    }

    public String getBillingCountry() {
        return billingCountry;
    }

    public String getBuyerCurrency() {
        return buyerCurrency;
    }

    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    public void setBuyerCurrency(String buyerCurrency) {
        this.buyerCurrency = buyerCurrency;
    }
}
