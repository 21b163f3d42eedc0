package app.util;

import java.util.HashMap;

/**
 * Server info values by key, as the server sent them.
 */
public class ServerInfoMap extends HashMap<String, Object> {

    /**
     * Throws when the value is missing or not a number.
     */
    public Integer getInteger(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(value.toString());
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
