/*
 * Identifies a media session caller by package name, pid and uid, with an equality check that
 * tolerates an unknown pid.
 */
package media.session.compat;

import android.text.TextUtils;
import androidx.core.util.ObjectsCompat;

public class UserKey implements Key {

public String packageName;
public int pid;
public int uid;

public UserKey(String packageName, int pid, int uid) {
    this.packageName = packageName;
    this.pid = pid;
    this.uid = uid;
}

@Override
public boolean equals(Object obj) {
    if (this == obj) {
        return true;
    }
    if (!(obj instanceof UserKey)) {
        return false;
    }
    UserKey userKey = (UserKey) obj;
    // The pid is only compared when both sides know it.
    if (this.pid >= 0 && userKey.pid >= 0) {
        if (!TextUtils.equals(this.packageName, userKey.packageName) || this.pid != userKey.pid || this.uid != userKey.uid) {
            return false;
        }
        return true;
    } else if (!TextUtils.equals(this.packageName, userKey.packageName) || this.uid != userKey.uid) {
        return false;
    } else {
        return true;
    }
}

@Override
public int hashCode() {
    // pid is left out because equal keys may differ in pid. For example, (p, -1, 1000) equals (p,
    // 42, 1000), so both must hash alike.
    return ObjectsCompat.hash(this.packageName, this.uid);
}
}
