package push;

import com.google.gson.reflect.TypeToken;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.push.data.NotificationOptsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.EmptyResponse;

import java.util.List;

import app.connectivity.GsonRequestRunner;

/**
 * The fan's push notification choices: which kinds of push they get, read from and saved to the
 * server.
 */
public class PushController {

    private static final String MOBILE = "/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/";

    public interface NotificationOptsCallback {
        void onLoaded(List<NotificationOptsResponse.NotificationOpt> opts);

        void onFailed(Throwable error);
    }

    private static final PushController instance = new PushController();

    /** The last options loaded, so an unforced load can answer without the network. */
    private List<NotificationOptsResponse.NotificationOpt> opts;

    public static PushController getInstance() {
        return instance;
    }

    /**
     * Hands the options to the callback on the main thread; with force, or when none are known
     * yet, they are fetched first.
     */
    public void loadNotificationOpts(final NotificationOptsCallback callback, boolean force) {
        if (!force && opts != null) {
            callback.onLoaded(opts);
            return;
        }
        GsonRequest<NotificationOptsResponse> request = API.getInstance().createRequest(MOBILE + "notification_opts",
                TypeToken.get(NotificationOptsResponse.class));
        request.setRequiresAuth(true);
        GsonRequestRunner.execute(request).onValue(new Promise.MainThreadValueCallback<NotificationOptsResponse>() {
            @Override
            public void acceptOnMain(NotificationOptsResponse response) {
                opts = response.getOpts();
                callback.onLoaded(opts);
            }
        }).onError(new Promise.MainThreadErrorCallback() {
            @Override
            public void rejectOnMain(String message, Throwable error) {
                callback.onFailed(error);
            }
        });
    }

    /** Turns one kind of push on or off, here at once and then on the server. */
    public Promise<EmptyResponse> setNotificationOpt(String type, boolean enabled) {
        if (opts != null) {
            opts = NotificationOptsResponse.NotificationOpt.setOpt(opts, type, enabled);
        }
        GsonRequest<EmptyResponse> request = API.getInstance().createRequest(MOBILE + "set_notification_opt",
                TypeToken.get(EmptyResponse.class));
        request.setRequiresAuth(true);
        request.setPost(true);
        request.getParams().put("type", type);
        request.getParams().put("enabled", enabled);
        return GsonRequestRunner.execute(request);
    }
}
