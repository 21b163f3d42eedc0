/*
 * Maps download kinds to one-letter codes: "a" for album and "t" for track. Gson uses these codes
 * through SerializedName, and fromString and toString convert them by hand.
 */
package com.mivevex.shared.checkout.data;

import com.google.gson.annotations.SerializedName;

public enum DownloadType {
    @SerializedName("a")
    ALBUM,

    @SerializedName("t")
    TRACK;


    /**
     * Returns null for an unrecognized string, and throws on null.
     */
    public static DownloadType fromString(String str) {
        switch (str) {
            case "a": return ALBUM;
            case "t": return TRACK;
            default: return null;
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case ALBUM: return "a";
            case TRACK: return "t";
            default: throw new RuntimeException("Download type is not a download type!  Cannot convert to string.");
        }
    }
}
