package surface;

import android.os.IInterface;

/** A remote surface that {@link codec.runtime.RemoteService} creates. */
public interface SurfaceHandle extends IInterface {
}
