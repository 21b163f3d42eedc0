package app.policy;

import android.app.ActivityManager;
import android.text.TextUtils;

import app.impersonation.ImpersonationManager;

/**
 * Decides whether usage stats are recorded: not while an admin impersonates a fan, nor under
 * automated monkey testing.
 */
public class StatsPolicy {

    private static final StatsPolicy instance = new StatsPolicy();

    public static StatsPolicy getInstance() {
        return instance;
    }

    public boolean isRecordingDisabled() {
        return !TextUtils.isEmpty(ImpersonationManager.getInstance().getImpersonationId())
                || ActivityManager.isUserAMonkey();
    }
}
