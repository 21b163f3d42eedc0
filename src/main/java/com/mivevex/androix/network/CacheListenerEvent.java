/*
 * Extracts one response header value. The constructor looks up a header name that assemble
 * rebuilds on every call, and keeps the first value listed under it, or null when the header is
 * absent.
 */
package com.mivevex.androix.network;

import java.util.List;
import java.util.Map;

/**
 * Holds a header value from a response.
 * The header name is assembled at runtime from reversed parts.
 */
public class CacheListenerEvent {
    public static String prefix = "aB";
    public static String suffix = "pmac";

    static {
        // Runs once at class load and lengthens both parts before any event exists; assemble reads
        // these public statics on every call, so changing them changes the name it looks up.
        suffix += "d";
        prefix = "n" + prefix;
    }

    public final String headerValue;


    public CacheListenerEvent(Map<String, List<String>> headers) {
        List<String> values = headers.get(assemble());
        // A missing header gives null; otherwise only the first of its values is kept.
        headerValue = values == null ? null : values.get(0);
    }


    /**
     * Reverses each char array in place by swapping mirror positions up to the midpoint. For
     * length 5, only i = 0 and 1 run, swapping 0 with 4 and 1 with 3, while index 2 stays put. The
     * two reversed parts are then joined between fixed leading and trailing tokens.
     */
    private static String assemble() {
        char[] preChars = prefix.toCharArray();
        for (int i = 0; i < preChars.length / 2; i++) {
            char tmp = preChars[i];
            preChars[i] = preChars[preChars.length - i - 1];
            preChars[preChars.length - i - 1] = tmp;
        }
        String reversedPrefix = new String(preChars);

        char[] sufChars = suffix.toCharArray();
        for (int i = 0; i < sufChars.length / 2; i++) {
            char tmp = sufChars[i];
            sufChars[i] = sufChars[sufChars.length - i - 1];
            sufChars[sufChars.length - i - 1] = tmp;
        }
        String reversedSuffix = new String(sufChars);

        return "X-" + reversedPrefix + reversedSuffix + "-DM";
    }


    public String value() {
        return headerValue;
    }
}
