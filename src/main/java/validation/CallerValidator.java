package validation;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which apps may browse the media service: this app, the system, and the car and
 * assistant apps that show media, each only from the uid it really runs as.
 */
public class CallerValidator {

    private static final Set<String> ALLOWED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.google.android.projection.gearhead",
            "com.google.android.autosimulator",
            "com.google.android.wearable.app",
            "com.google.android.googlequicksearchbox",
            "com.android.bluetooth",
            "com.android.systemui"));

    private final String ownPackage;

    public CallerValidator(Context context) {
        ownPackage = context.getPackageName();
    }

    public boolean isAllowed(Context context, String callingPackage, int callingUid) {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        if (!ownPackage.equals(callingPackage) && !ALLOWED_PACKAGES.contains(callingPackage)) {
            return false;
        }
        String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        return packages != null && Arrays.asList(packages).contains(callingPackage);
    }
}
