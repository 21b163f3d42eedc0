/*
 * Names two checkout steps and converts them to and from lowercase strings. fromString returns
 * null for an unrecognized string and throws on null, because a switch on a null String does that.
 */
package com.mivevex.shared.checkout.data;

public enum CheckoutBusiness {
    SHIPPING_INFO, PAYMENT_DETAILS;

    public static CheckoutBusiness fromString(String name) {
        switch (name) {
            case "shipping_info": return SHIPPING_INFO;
            case "payment_details": return PAYMENT_DETAILS;
            default: return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case SHIPPING_INFO: return "shipping_info";
            case PAYMENT_DETAILS: return "payment_details";
            default: return "";
        }
    }
}
