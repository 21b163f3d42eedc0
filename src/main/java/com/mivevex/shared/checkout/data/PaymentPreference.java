package com.mivevex.shared.checkout.data;

import di.c_2;

public enum PaymentPreference {
    @c_2("p")
    PAYPAL,

    @c_2("c")
    CREDIT_CARD;


    /**
     * An unknown code throws, and a null code throws NullPointerException.
     */
    public static PaymentPreference fromString(String str) {
        switch (str) {
            case "p": return PAYPAL;
            case "c": return CREDIT_CARD;
            default: throw new RuntimeException("Invalid payment preference!");
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case PAYPAL: return "p";
            case CREDIT_CARD: return "c";
            default: return "";
        }
    }
}
