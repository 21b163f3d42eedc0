package media.session.compat;

import android.media.session.MediaSessionManager;

/** Creates the platform's remote user info (API 28 and up). */
public class RemoteUserInfoApi {
    public static MediaSessionManager.RemoteUserInfo create(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }
}
