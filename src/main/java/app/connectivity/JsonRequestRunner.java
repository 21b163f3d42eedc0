/*
 * Runs JsonRequest calls on a shared cached thread pool and settles the Promise that execute
 * returns immediately. Failures reject the promise. An OutOfMemoryError during the call leads to a
 * garbage collection request and one retry.
 */
package app.connectivity;

import com.mivevex.shared.network.JsonRequest;

import com.mivevex.androix.util.Promise;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class JsonRequestRunner {

    /**
     * This pool is separate from the one GsonRequestRunner uses.
     */
    public final static ExecutorService executor = Executors.newCachedThreadPool();

    public static Promise<JSONObject> execute(JsonRequest request) {
        final Promise<JSONObject> promise = new Promise<>();
        new JsonRequestTask(promise).executeOnExecutor(executor, request);
        return promise;
    }

    public static class JsonRequestTask extends AsyncTask<JsonRequest, Void, Void> {
        public final Promise<JSONObject> promise;

        public JsonRequestTask(Promise<JSONObject> promise) {
            this.promise = promise;
        }

        @Override
        public Void doInBackground(JsonRequest... requests) {
            // Only the first request is read; execute passes exactly one.
            final JsonRequest request = requests[0];
            try {
                JSONObject result = request.call();
                promise.resolve(result);
            } catch (IOException e) {
                promise.reject("IOException", e);
            } catch (HttpRequestException e) {
                promise.reject(e.getMessage() + " for " + request.toString(), e);
            } catch (OutOfMemoryError oom) {
                // The request is retried once only. An OutOfMemoryError from the retry is not
                // caught here and propagates out of doInBackground.
                BCLog.httpLog.warn(oom,
                    "Saw out of memory error when parsing json.. re-issuing the request after gcCollection.");
                // System.gc is only a hint to the VM, so the retry can still fail the same way.
                System.gc();
                try {
                    JSONObject result = request.call();
                    promise.resolve(result);
                } catch (IOException e) {
                    promise.reject("IOException", e);
                } catch (HttpRequestException e) {
                    promise.reject(e.getMessage() + " for " + request.toString(), e);
                }
            }
            return null;
        }
    }
}
