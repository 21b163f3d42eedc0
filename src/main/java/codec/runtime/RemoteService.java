/*
 * Android IInterface for a remote service. It attaches callbacks, opens sessions, creates
 * surfaces, prepares requests, runs queries and reports a version. Most calls pass objects as
 * ObjectWrapper values.
 */
package codec.runtime;

import android.os.IInterface;

import java.util.Map;

import remote.CallbackHandle;
import remote.CallbackListener;
import remote.PreparedRequest;
import remote.QueryListener;
import remote.QueryResult;
import remote.RemoteOptions;
import remote.SessionHandle;
import surface.SurfaceConfig;
import surface.SurfaceHandle;
import com.google.android.gms.dynamic.ObjectWrapper;

public interface RemoteService extends IInterface {
   CallbackHandle attachCallback(RemoteOptions options, ObjectWrapper wrapper, CallbackListener listener);

   SessionHandle openSession(ObjectWrapper first, ObjectWrapper second, ObjectWrapper third);

   /**
    * Same parameters as createSurface except that it takes a single wrapper.
    */
   SurfaceHandle createSurfaceLegacy(ObjectWrapper wrapper, SurfaceConfig config, int first, int second, boolean flag, long time, int third, int fourth, int fifth);

   SurfaceHandle createSurface(ObjectWrapper wrapper, ObjectWrapper secondWrapper, SurfaceConfig config, int first, int second, boolean flag, long time, int third, int fourth, int fifth);

   /**
    * The extras map is passed through alongside options and params.
    */
   PreparedRequest prepareRequest(ObjectWrapper wrapper, RemoteOptions options, RequestParams params, Map extras);

   QueryResult queryService(String first, String second, QueryListener listener);

   /**
    * Reports the service's version number.
    */
   int getVersion();
}
