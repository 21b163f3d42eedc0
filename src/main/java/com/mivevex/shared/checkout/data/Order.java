/*
 * Holds a checkout order as returned by the server. It includes the sale items, the currency, a
 * computed country, shipping and gift flags, the totals, a tax rate, the allowed payment methods
 * and any unfinished checkout steps. There are no setters, so the fields are expected to be filled
 * by deserialization. checkPaymentMethods is the only logic; it tests a method against the allowed
 * set.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;

public class Order {
    private static final BCLog log = BCLog.apiLog;

    private ArrayList<SaleItem> items;
    private Currency currency;
    private String computedCountry;
    private boolean hasShipping;
    private boolean isPhysicalGift;
    private Totals totals;
    /**
     * Starts as null. checkPaymentMethods dereferences it, so the set must be populated before
     * that method is called.
     */
    private HashSet<PaymentMethod> allowedPaymentMethods = null;
    private ArrayList<CheckoutBusiness> unfinishedBusiness;
    /**
     * A boxed Double, so a missing tax rate stays null and is not 0.
     */
    private Double taxRate;


    /**
     * A saved card counts as allowed whenever plain credit cards are. If the allowed set is
     * {CREDIT_CARD}, then SAVED_CARD returns true and PAYPAL returns false.
     */
    public boolean checkPaymentMethods(PaymentMethod paymentMethod) {
        log.debug("Checking method " + paymentMethod + " against " + allowedPaymentMethods);
        if(paymentMethod == PaymentMethod.SAVED_CARD)
            return allowedPaymentMethods.contains(PaymentMethod.CREDIT_CARD);
        else return allowedPaymentMethods.contains(paymentMethod);
    }

    public HashSet<PaymentMethod> getAllowedPaymentMethods() {
        return allowedPaymentMethods;
    }

    public String getComputedCountry() {
        return computedCountry;
    }

    public Currency getCurrency() {
        return currency;
    }

    public ArrayList<SaleItem> getItems() {
        return items;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public Totals getTotals() {
        return totals;
    }

    public ArrayList<CheckoutBusiness> getUnfinishedBusiness() {
        return unfinishedBusiness;
    }

    public boolean hasShipping() {
        return hasShipping;
    }

    public boolean isPhysicalGift() {
        return isPhysicalGift;
    }

    @Override
    public String toString() {
        return "Order{" +
                "items=" + items +
                ", currency=" + currency +
                ", computedCountry='" + computedCountry + '\'' +
                ", hasShipping=" + hasShipping +
                ", isPhysicalGift=" + isPhysicalGift +
                ", totals=" + totals +
                ", allowedPaymentMethods=" + allowedPaymentMethods +
                ", unfinishedBusiness=" + unfinishedBusiness +
                ", taxRate=" + taxRate +
                '}';
    }
}
