package platform;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;
import com.mivevex.shared.util.BCLog;

/**
 * Brings the device's security provider up to date through Play services before the app makes
 * its first HTTPS requests, so older devices get current TLS. Runs in the background; without
 * Play services the platform's own provider stays in use.
 */
public final class NavigationInstaller {
    public static final BCLog LOG = BCLog.httpLog;

    /**
     * Must be called on the main thread, as Application.onCreate is.
     */
    public static void install(Context context) {
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                LOG.debug("security provider is up to date");
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                LOG.warn("security provider update failed with Play services error", errorCode);
            }
        });
    }
}
