/*
 * Bridges a connectivity check to the ConnectionManager: check() stores the result callback and
 * starts a connection check with this object as listener, and onComplete() later reports the
 * outcome to that stored callback, so check() must run first.
 */
package app.connectivity;

import com.mivevex.shared.util.BCLog;
import app.connectivity.ConnectivityChecker;
import app.connectivity.ConnectionManager;

import java.io.IOException;

public class ConnectivityCheck implements ConnectivityChecker.ConnectivityListener, ConnectionManager.ConnectionListener {
    public ConnectivityChecker.ConnectivityListener.ConnectivityResult listener = null;

    @Override
    public void check(ConnectivityChecker.ConnectivityListener.ConnectivityResult result) {
        listener = result;
        ConnectionManager.getInstance().checkConnection(this);
    }

    @Override
    public void onComplete(Throwable error) {
        // Only an IOException counts as offline; a null error or any other throwable is reported
        // as online.
        boolean networkError = (error instanceof IOException);
        BCLog.apiLog.debug("ConnectivityCheck: check " + (networkError ? "failed, connection is offline." : "succeeded, connection is online."));
        listener.onResult(!networkError);
    }
}
