package app.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's network and, when asked to, confirms with a check of the server that a
 * connected network really reaches it.
 */
public class ConnectivityChecker {
    private static final ConnectivityChecker INSTANCE = new ConnectivityChecker();

    /**
     * Told of every change of the connection state.
     */
    public interface Listener {
        void notifyNetworkChange();
    }

    /**
     * Confirms that the network reaches the server.
     */
    public interface ConnectivityListener {
        void check(ConnectivityResult result);

        interface ConnectivityResult {
            void onResult(boolean online);
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private ConnectivityManager manager;
    private ConnectivityListener verifier;
    private boolean verify;
    private volatile boolean serverReachable = true;

    public static ConnectivityChecker getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context, Listener listener) {
        if (manager == null) {
            manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        listeners.add(listener);
    }

    /**
     * Starts following network changes. With verify, each connected network is confirmed through
     * the verifier before it counts as online.
     */
    public synchronized void start(boolean verify, ConnectivityListener verifier) {
        this.verify = verify;
        this.verifier = verifier;
        if (manager == null) {
            throw new IllegalStateException("ConnectivityChecker.start before any register");
        }
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkChanged();
            }

            @Override
            public void onLost(Network network) {
                onNetworkChanged();
            }
        });
        check();
    }

    private void onNetworkChanged() {
        // a new network gets a fresh server check
        serverReachable = true;
        notifyListeners();
        check();
    }

    /**
     * Asks the verifier again whether the server can be reached.
     */
    public void check() {
        ConnectivityListener verifier = this.verifier;
        if (!verify || verifier == null || !isNetworkConnected()) {
            return;
        }
        verifier.check(new ConnectivityListener.ConnectivityResult() {
            @Override
            public void onResult(boolean online) {
                if (online != serverReachable) {
                    serverReachable = online;
                    notifyListeners();
                }
            }
        });
    }

    /**
     * An answer the server gave elsewhere shows it can be reached.
     */
    public void onServerReached() {
        if (!serverReachable) {
            serverReachable = true;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        BCLog.apiLog.debug("ConnectivityChecker: network connected", isNetworkConnected(), "server reachable", serverReachable);
        for (Listener listener : listeners) {
            listener.notifyNetworkChange();
        }
    }

    private NetworkInfo activeNetwork() {
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    private boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isOnline() {
        return isNetworkConnected() && serverReachable;
    }

    public boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
