package remote;

import android.os.IInterface;

/** A remote object that {@link codec.runtime.RemoteService} returns. */
public interface PreparedRequest extends IInterface {
}
