package whatsnew;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.androix.FanApp;

/**
 * Remembers whether the current "what's new" pop-up has been seen. It shows once per feature
 * version; bumping CURRENT shows it again.
 */
public final class WhatsNewPopup {
    public static final String PREFS = "whats_new";
    public static final String KEY_SEEN = "seen_version";
    /**
     * The feature the pop-up presents: public playlists.
     */
    public static final String CURRENT = "public_playlists";

    public static SharedPreferences prefs() {
        return FanApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean shouldShow() {
        return !CURRENT.equals(prefs().getString(KEY_SEEN, null));
    }

    public static void markShown() {
        prefs().edit().putString(KEY_SEEN, CURRENT).apply();
    }

    /**
     * Forgets that the pop-up was seen, so the next start shows it again.
     */
    public static void reset() {
        prefs().edit().remove(KEY_SEEN).apply();
    }
}
