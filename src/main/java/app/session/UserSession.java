package app.session;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;

import app.connectivity.ConnectionManager;
import app.startup.BootstrapController;

/**
 * The signed-in fan's session on this device: who they are (from the bootstrap and newness
 * answers), the tab they were last on, and since when their followers list is known. Kept in the
 * app's preferences.
 */
public final class UserSession {
    private static final String KEY_FAN_INFO = "UserSession.fan_info";
    private static final String KEY_LAST_TAB = "UserSession.last_tab";
    private static final String KEY_FOLLOWED_DATE = "UserSession.followed_date";

    private static FanInfo fanInfo;
    private static boolean fanInfoRead;

    static {
        BootstrapController.getInstance().addListener(response -> {
            boolean stored = response != null && response.getFanInfo() != null;
            if (stored) {
                setFanInfo(response.getFanInfo());
            }
            return new Promise<Boolean>().resolve(stored);
        });
        ConnectionManager.getInstance().getObservable().addObserver((observable, data) -> {
            if (data instanceof NewnessResponse && ((NewnessResponse) data).getFanInfo() != null) {
                setFanInfo(((NewnessResponse) data).getFanInfo());
            }
        });
    }

    private UserSession() {}

    /** The signed-in fan, or null while signed out or not yet known. */
    public static synchronized FanInfo getFanInfo() {
        if (!fanInfoRead) {
            String json = Platform.getPreferences().getString(KEY_FAN_INFO);
            fanInfo = json != null ? BCGson.getCustomGson().fromJson(json, FanInfo.class) : null;
            fanInfoRead = true;
        }
        return fanInfo;
    }

    private static synchronized void setFanInfo(FanInfo info) {
        fanInfo = info;
        fanInfoRead = true;
        Platform.getPreferences().putString(KEY_FAN_INFO, BCGson.getCustomGson().toJson(info));
    }

    /** Forgets the signed-in fan, on logout. */
    public static synchronized void clear() {
        fanInfo = null;
        fanInfoRead = true;
        Platform.getPreferences().putString(KEY_FAN_INFO, null);
        Platform.getPreferences().putLong(KEY_FOLLOWED_DATE, 0);
    }

    public static void saveTab(int tabIndex) {
        Platform.getPreferences().putLong(KEY_LAST_TAB, tabIndex);
    }

    /** The tab index last saved, 0 when none was. */
    public static int getLastTabIndex() {
        return (int) Platform.getPreferences().getLong(KEY_LAST_TAB, 0);
    }

    /** When the newest follower followed the fan, as the server dates it. */
    public static void setFollowedDate(long followedDate) {
        Platform.getPreferences().putLong(KEY_FOLLOWED_DATE, followedDate);
    }

    /** 0 when never set. */
    public static long getFollowedDate() {
        return Platform.getPreferences().getLong(KEY_FOLLOWED_DATE, 0);
    }
}
