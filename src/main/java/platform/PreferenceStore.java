package platform;

/**
 * The app's own key-value settings. The secure strings are encrypted at rest where the platform
 * can; putString with a null value removes the key, and getString gives null for a missing one.
 */
public interface PreferenceStore {

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defaultValue);

    void putSecureString(String key, String value);

    String getSecureString(String key);

    void putLong(String key, long value);

    long getLong(String key, long defaultValue);

    void putString(String key, String value);

    String getString(String key);
}
