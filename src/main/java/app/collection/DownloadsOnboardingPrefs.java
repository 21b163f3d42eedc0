package app.collection;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.androix.FanApp;

/**
 * Whether the downloads onboarding has been shown, kept in the "clientprefs" file like the other
 * onboarding flags.
 */
public final class DownloadsOnboardingPrefs {
    private static final String KEY_SHOWN = "com.mivevex.downloadsOnboardingShown";

    private DownloadsOnboardingPrefs() {}

    private static SharedPreferences prefs() {
        return FanApp.getInstance().getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
    }

    public static boolean hasShownOnboarding() {
        return prefs().getBoolean(KEY_SHOWN, false);
    }

    /** Clears the flag so the onboarding shows again. */
    public static void resetOnboarding() {
        prefs().edit().remove(KEY_SHOWN).apply();
    }
}
