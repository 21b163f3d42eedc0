package remote;

import android.os.IInterface;

/** A listener that {@link codec.runtime.RemoteService} calls back across processes. */
public interface QueryListener extends IInterface {
}
