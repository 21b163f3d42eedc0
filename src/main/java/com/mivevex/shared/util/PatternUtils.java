package com.mivevex.shared.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * URL checks for text the user types or the server sends.
 */
public class PatternUtils {

    private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://");

    /** "https://example.com/a" gives "example.com/a"; null stays null. */
    public static String stripUrlProtocol(String url) {
        return url == null ? null : PROTOCOL.matcher(url).replaceFirst("");
    }

    /**
     * True when the whole text is a web address; with requireProtocol it must also start with a
     * scheme such as http://.
     */
    public static boolean isUrl(String text, boolean requireProtocol) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        if (requireProtocol && !PROTOCOL.matcher(trimmed).find()) {
            return false;
        }
        return Patterns.WEB_URL.matcher(trimmed).matches();
    }
}
