/*
 * A UserKey that also keeps the platform RemoteUserInfo, either as given or built from package
 * name, pid and uid through RemoteUserInfoApi. Equality and hashing come from UserKey and ignore
 * userInfo.
 */
package media.session.compat;

import android.media.session.MediaSessionManager;

public final class RemoteUser extends UserKey {

public final MediaSessionManager.RemoteUserInfo userInfo;

public static String packageNameOf(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
    return remoteUserInfo.getPackageName();
}

public RemoteUser(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
    super(remoteUserInfo.getPackageName(), remoteUserInfo.getPid(), remoteUserInfo.getUid());
    this.userInfo = remoteUserInfo;
}

public RemoteUser(String packageName, int pid, int uid) {
    super(packageName, pid, uid);
    this.userInfo = RemoteUserInfoApi.create(packageName, pid, uid);
}
}
