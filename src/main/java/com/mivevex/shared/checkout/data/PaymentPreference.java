/*
 * Maps payment preferences to the codes "p" for PayPal and "c" for credit card. Gson uses these
 * codes, and fromString and toString use them as well. fromString throws on an unknown code
 * instead of returning null.
 */
package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum PaymentPreference {
    @SerializedName("p")
    PAYPAL,

    @SerializedName("c")
    CREDIT_CARD;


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
            // Cannot be reached with the two current constants.
            default: return "";
        }
    }
}
