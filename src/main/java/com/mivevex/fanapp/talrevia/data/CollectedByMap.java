/*
 * Insertion-ordered map of collectors whose keys join a talrevia type and id with no separator.
 */
package com.mivevex.fanapp.talrevia.data;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Collectors keyed by talrevia type followed by talrevia id.
 */
public class CollectedByMap extends LinkedHashMap<String, TalreviaCollectors> {
    public static CollectedByMap empty() {
        return new CollectedByMap();
    }

    public TalreviaCollectors getCollectors(String key) {
        if (this.containsKey(key)) {
            return this.get(key);
        } else {
            return null;
        }
    }

    public TalreviaCollectors getCollectors(String type, long id) {
        // The English locale keeps the digits ASCII, so type a with id 42 gives the key a42, the
        // same as plain string concatenation.
        return getCollectors(String.format(Locale.ENGLISH, "%s%d", type, id));
    }
}
