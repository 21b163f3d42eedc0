package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

/**
 * Lists the payment methods and their serialized names for Gson. Unlike the other enums here,
 * fromString throws on an unknown name. There is no toString override, so toString returns the
 * uppercase constant name and not the serialized name.
 */
public enum PaymentMethod {
    @SerializedName("paypal")
    PAYPAL,

    @SerializedName("credit_card")
    CREDIT_CARD,

    @SerializedName("saved_card")
    SAVED_CARD;


    public static PaymentMethod fromString(String str) {
        switch (str) {
            case "paypal": return PAYPAL;
            case "credit_card": return CREDIT_CARD;
            case "saved_card": return SAVED_CARD;
            default: throw new RuntimeException("Invalid payment method!");
        }
    }
}
