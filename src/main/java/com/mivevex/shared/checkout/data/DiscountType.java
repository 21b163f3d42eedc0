/*
 * Maps discount kinds to one-letter codes. Gson uses the SerializedName codes, and fromString and
 * toString use the same letters, so the two directions round-trip.
 */
package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum DiscountType {
    @SerializedName("c")
    CODE,

    @SerializedName("a")
    ARTIST_SERVICE;


    /**
     * Returns null for any string other than "c" or "a", and throws on null.
     */
    public static DiscountType fromString(String str) {
        switch (str) {
            case "c": return CODE;
            case "a": return ARTIST_SERVICE;
            default: return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case CODE: return "c";
            case ARTIST_SERVICE: return "a";
            // The default branch cannot be reached with the two current constants.
            default: throw new RuntimeException("Invalid discount type; cannot convert to string");
        }
    }
}
