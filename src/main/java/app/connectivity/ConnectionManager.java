/*
 * The bootstrap flow starts with load: the push token is requested first, then the bootstrap is
 * POSTed with or without it. On success the server is marked reachable, currencies are reloaded if
 * still missing, server info is updated, and the response is stored and kept so isReady turns
 * true. deliver then hands the outcome, success or failure, to the feed, the callback and the
 * listener on the main thread. Separately, start and stop schedule refresh every five minutes on
 * the main handler; each poll POSTs newness data and publishes the answer on the observable,
 * saving the wishlist token it returns for the next poll.
 */
package app.connectivity;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.sync.data.BootstrapRequestData;
import com.mivevex.fanapp.sync.data.BootstrapResponse;
import com.mivevex.fanapp.sync.data.NewnessRequestData;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.JsonRequest;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;

import org.json.JSONObject;

import app.api.collection.CollectionSyncStore;
import app.commerce.CurrencyService;
import app.session.UserSession;
import app.startup.BootstrapController;
import app.util.CurrencyFormatter;

/**
 * The app's session with the server: the bootstrap download at start, the newness polls while
 * the root screen is shown, and checks that the server can be reached. Newness responses are
 * published on getObservable().
 */
public class ConnectionManager {
    public static final BCLog LOG = BCLog.apiLog;

    /**
     * Sync date of a store that never synced.
     */
    public static final long DEFAULT_SYNC_DATE = 0L;

    private static final String MOBILE = "/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/";
    /**
     * 5 * 60 * 1000 = 300,000 ms between two newness polls.
     */
    private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Preferences key for the top wishlist token from the last newness answer; the next poll sends
     * it back.
     */
    private static final String KEY_WISHLIST_TOKEN = "com.mivevex.ConnectionManager.wishlist_token";

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    public interface ConnectionListener {
        /**
         * error is null when the call succeeded.
         */
        void onComplete(Throwable error);
    }

    public interface BootstrapCallback {
        void onBootstrap(BootstrapResponse response, Throwable error);
    }

    private final NamedObservable observable = new NamedObservable("ConnectionManager");
    /**
     * Each run polls and then re-posts itself, so the chain keeps going until stop removes the
     * pending post; a failed poll only logs and does not end the chain.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            mainHandler().postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };
    private Handler handler;
    /**
     * Volatile so a response set in the request callback is seen by isReady and deliver from other
     * threads.
     */
    private volatile BootstrapResponse bootstrap;
    private volatile BootstrapCallback callback;

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two threads calling first at once still share a single main-looper handler;
     * polls and deliveries all run through it.
     */
    private synchronized Handler mainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public NamedObservable getObservable() {
        return observable;
    }

    /**
     * True once a bootstrap has been received.
     */
    public boolean isReady() {
        return bootstrap != null;
    }

    /**
     * Gets the outcome of each bootstrap load on the main thread; null stops that.
     */
    public void setCallback(BootstrapCallback callback) {
        this.callback = callback;
    }

    public void load() {
        load(null);
    }

    /**
     * Loads the bootstrap again, e.g. when the upload host is still unknown.
     */
    public void retry(ConnectionListener listener) {
        load(listener);
    }

    /**
     * Asks for the push token first; the bootstrap goes out with or without one.
     */
    private void load(final ConnectionListener listener) {
        // Each load registers its own token callback and captures its listener; a token failure
        // still sends the bootstrap, with a null token.
        Platform.getConfiguration().setTokenCallback(new Configuration.TokenCallback() {
            @Override
            public void onTokenFailure(Throwable t) {
                sendBootstrap(null, listener);
            }

            @Override
            public void onTokenSuccess(String token) {
                sendBootstrap(token, listener);
            }
        });
    }

    private void sendBootstrap(String pushToken, final ConnectionListener listener) {
        // The body carries the platform type, API version, the default locale as one language tag,
        // the push token (possibly null) and the feed's newness param.
        BootstrapRequestData data = new BootstrapRequestData(platformName(), FanAppAPI.DEFAULT_API_VERSION,
                new String[]{Locale.getDefault().toLanguageTag()}, pushToken, FeedController.getInstance().buildNewnessParam());
        GsonRequest<BootstrapResponse> request = API.getInstance().createRequest(MOBILE + "bootstrap", TypeToken.get(BootstrapResponse.class));
        request.setBody(data);
        GsonRequestRunner.execute(request).onValue(new Promise.ValueCallback<BootstrapResponse>() {
            @Override
            public void accept(final BootstrapResponse response) {
                LOG.debug("ConnectionManager: bootstrap received");
                // Only notifies connectivity listeners if the server was marked unreachable
                // before.
                ConnectivityChecker.getInstance().onServerReached();
                // Currencies that could not load while the server was out of reach load now:
                // price texts wait for them.
                if (!CurrencyFormatter.isLoaded()) {
                    CurrencyService.getInstance().loadCurrencies();
                }
                if (response.getServerInfo() != null) {
                    ServerInfo.update(response.getServerInfo());
                }
                // The field is set before deliver, so isReady already returns true when the
                // callback and listener run.
                BootstrapController.getInstance().storeBootstrap(response);
                bootstrap = response;
                deliver(response, null, listener);
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable error) {
                LOG.warn(error, "ConnectionManager: bootstrap failed:", message);
                // A failed bootstrap leaves any earlier response in place, so isReady keeps its
                // previous value.
                deliver(null, error, listener);
            }
        });
    }

    /**
     * Feed, callback and listener run in this fixed order inside one runnable on the main thread.
     */
    private void deliver(final BootstrapResponse response, final Throwable error, final ConnectionListener listener) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (response != null) {
                    // the bootstrap carries the feed's first page; handleFeed skips a missing one
                    FeedController.getInstance().handleFeed(response.getFeed(), null);
                }
                // Read into a local when the runnable runs, so a callback set after load still
                // gets this outcome, and one cleared meanwhile is skipped.
                BootstrapCallback callback = ConnectionManager.this.callback;
                if (callback != null) {
                    callback.onBootstrap(response, error);
                }
                if (listener != null) {
                    listener.onComplete(error);
                }
            }
        });
    }

    /**
     * Polls newness now and then every few minutes, until stop().
     */
    public void start() {
        // Removing first keeps a repeated start from running two polling chains; the first poll
        // runs on a later main-loop pass, not inside start.
        mainHandler().removeCallbacks(refresher);
        mainHandler().post(refresher);
    }

    public void stop() {
        mainHandler().removeCallbacks(refresher);
    }

    /**
     * Asks what is new for the fan since the last sync and publishes the answer.
     */
    public void refresh() {
        CollectionSyncStore syncStore = new CollectionSyncStore();
        // A followed date of 0 or less is sent as null, meaning none.
        long followedDate = UserSession.getFollowedDate();
        // The sync date and newest item token come from the collection sync store, the wishlist
        // token from the value saved by the previous poll.
        NewnessRequestData data = new NewnessRequestData(platformName(), FanAppAPI.DEFAULT_API_VERSION,
                FeedController.getInstance().buildNewnessParam(), followedDate > 0 ? followedDate : null,
                syncStore.retrieveSyncDate(), syncStore.retrieveNewestItemToken(),
                Platform.getPreferences().getString(KEY_WISHLIST_TOKEN));
        GsonRequest<NewnessResponse> request = API.getInstance().createRequest(MOBILE + "newness", TypeToken.get(NewnessResponse.class));
        request.setBody(data);
        GsonRequestRunner.execute(request).onValue(new Promise.ValueCallback<NewnessResponse>() {
            @Override
            public void accept(NewnessResponse response) {
                ConnectivityChecker.getInstance().onServerReached();
                if (response.getServerInfo() != null) {
                    ServerInfo.update(response.getServerInfo());
                }
                if (response.getTopTokens() != null) {
                    // Saved so the next refresh sends it back.
                    Platform.getPreferences().putString(KEY_WISHLIST_TOKEN, response.getTopTokens().getTopWishlistToken());
                }
                observable.notifyObservers(response);
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable error) {
                // A failed poll is only logged: observers get nothing and the connectivity state
                // is not changed.
                LOG.warn(error, "ConnectionManager: newness failed:", message);
            }
        });
    }

    /**
     * Checks that the server answers. Without a listener the outcome goes to the
     * ConnectivityChecker's own check.
     */
    public void checkConnection(final ConnectionListener listener) {
        // Without a listener, ConnectivityChecker.check asks its verifier, and does nothing unless
        // verification is on and the network is connected.
        if (listener == null) {
            ConnectivityChecker.getInstance().check();
            return;
        }
        // Any successful answer counts as reachable whatever its body; this path does not call
        // onServerReached.
        JsonRequestRunner.execute(new JsonRequest(MOBILE + "server_info")).onValue(new Promise.ValueCallback<JSONObject>() {
            @Override
            public void accept(JSONObject value) {
                listener.onComplete(null);
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable error) {
                listener.onComplete(error);
            }
        });
    }

    private static String platformName() {
        // The same platform type string goes into both the bootstrap and the newness request.
        return Platform.getConfiguration().getPlatformType().getTypeStr();
    }
}
