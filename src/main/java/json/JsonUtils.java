package json;

import org.json.JSONObject;

/**
 * Null-safe reads from server JSON, where a key may be missing or hold JSON null.
 */
public class JsonUtils {

    /** The string at key, or null when the key is missing or null (not "" or "null"). */
    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /** The boolean at key (true, or the string "true"); false when missing or null. */
    public static boolean getBoolean(JSONObject json, String key) {
        return json != null && !json.isNull(key) && json.optBoolean(key, false);
    }
}
