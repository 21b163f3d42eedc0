package app.startup;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.sync.data.BootstrapResponse;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each bootstrap response to the parts of the app that keep something from it.
 */
public class BootstrapController {
    private static final BootstrapController INSTANCE = new BootstrapController();

    /**
     * Each listener takes what it needs from a bootstrap response; its promise resolves true
     * when it stored something.
     */
    public interface BootstrapListener {
        Promise<Boolean> onBootstrap(BootstrapResponse response);
    }

    private final List<BootstrapListener> listeners = new CopyOnWriteArrayList<>();

    public static BootstrapController getInstance() {
        return INSTANCE;
    }

    public void addListener(BootstrapListener listener) {
        listeners.add(listener);
    }

    /**
     * Passes the response to every listener, in the order they were added; resolves once all of
     * them have, with true when any stored something. A failing listener is logged and skipped.
     */
    public Promise<Boolean> storeBootstrap(BootstrapResponse response) {
        final Promise<Boolean> result = new Promise<>();
        List<Promise<Boolean>> stored = new ArrayList<>();
        for (BootstrapListener listener : listeners) {
            Promise<Boolean> promise;
            try {
                promise = listener.onBootstrap(response);
            } catch (RuntimeException e) {
                BCLog.dataLog.error(e, "bootstrap listener failed:", listener);
                promise = new Promise<Boolean>().resolve(false);
            }
            stored.add(promise);
        }
        new Promise.AllOf<Boolean>(stored).onValue(new Promise.ValueCallback<List<Boolean>>() {
            @Override
            public void accept(List<Boolean> values) {
                result.resolve(values.contains(Boolean.TRUE));
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable error) {
                result.reject(message, error);
            }
        });
        return result;
    }
}
