/*
 * Runs GsonRequest calls off the calling thread on a shared cached thread pool and reports each
 * outcome through a Promise that execute returns at once. The task resolves with the parsed
 * response, or rejects on an error response, an IOException or an HttpRequestException.
 */
package app.connectivity;

import com.mivevex.shared.network.data.EmptyResponse;

import com.mivevex.androix.util.Promise;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.AsyncTask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GsonRequestRunner {

  public final static ExecutorService executor = Executors.newCachedThreadPool();

  public static <T extends EmptyResponse> Promise<T> execute(GsonRequest<T> request) {
    final Promise<T> promise = new Promise<>();
    new GsonRequestTask<T>(promise).executeOnExecutor(executor, request);
    return promise;
  }


  public static class GsonRequestTask<T extends EmptyResponse> extends AsyncTask<GsonRequest<T>, Void, Void> {

    public final Promise<T> promise;

    public GsonRequestTask(final Promise<T> promise) {
      this.promise = promise;
    }

    @SafeVarargs
    @Override
    public final Void doInBackground(final GsonRequest<T>... requests) {
      // Only the first request is read; execute always passes exactly one.
      final GsonRequest<T> request = requests[0];
      T response;
      try {
        response = request.call();
        // A response that parsed but flags an error still rejects, and the response travels inside
        // the exception.
        if (response.isError()) {
          promise.reject(response.getErrorMessage(),
              new GsonErrorResponseException(request, response));
        } else {
          promise.resolve(response);
        }
      } catch (IOException e) {
        promise.reject("IOException", e);
      } catch (HttpRequestException e) {
        promise.reject(e.getMessage() + " for " + request.toString(), e);
      }
      return null;
    }
  }
}
