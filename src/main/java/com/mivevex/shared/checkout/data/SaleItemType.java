package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum SaleItemType {
    @SerializedName("a")
    ALBUM,

    @SerializedName("t")
    TRACK,

    @SerializedName("p")
    PACKAGE,

    @SerializedName("b")
    BUNDLE;

    /**
     * Inverse of toString. Unknown codes return null, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static SaleItemType fromString(String value) {
        switch (value) {
            case "a":   return ALBUM;
            case "t":   return TRACK;
            case "p":   return PACKAGE;
            case "b":   return BUNDLE;

            default:    return null;
        }
    }

    /**
     * These letters must match both the SerializedName annotations and fromString. The default branch is
     * unreachable while every constant has a case.
     */
    @Override
    public String toString() {
        switch (this) {
            case ALBUM:
                return "a";
            case TRACK:
                return "t";
            case PACKAGE:
                return "p";
            case BUNDLE:
                return "b";
            default:
                throw new RuntimeException("Invalid Item Type cannot be converted to string!");
        }
    }
}
