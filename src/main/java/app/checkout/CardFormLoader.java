/*
 * Sends a card token and name to the server off the main thread, and builds relative paths for the
 * web card forms. storeCard wraps CardApi.storeCardRequest in a BackgroundTask run on the shared
 * thread pool, then hands the response and the task's mThrowable to the callback together.
 * buildCardFormUrl and getCvvFormPath are static and do not touch the network path.
 */
package app.checkout;

import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import tasks.BackgroundTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;

public class CardFormLoader {
  public interface CardStoreCallback {
    void onCardStored(StoreCardResponse payload, Throwable error);
  }

  public static final CardFormLoader instance = new CardFormLoader();
  public final CardApi api;

  public static CardFormLoader getInstance() {
    return instance;
  }

  public CardFormLoader() {
    this.api = CardApi.getInstance();
  }

  public void storeCard(final String token, final String name, final CardStoreCallback callback) {
    new BackgroundTask<StoreCardResponse>() {
      @Override
      public StoreCardResponse doInBackground()
              throws MalformedResponseException, NotLoggedInException,
              ResponseCodeException, InterruptedIOException, ProtocolException {
        return api.storeCardRequest(token, name).call();
      }

      @Override
      public void onPostExecute(StoreCardResponse payload) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
          callback.onCardStored(payload, mThrowable);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public static String buildCardFormUrl(boolean isCheckout, boolean setDefault) {
    String formUrl = "page/spreedly_cc_form/1/card";

    if (isCheckout) {
      formUrl += "?show_save_card=1";
    }

    if (setDefault) {
      // The separator depends on whether a query string has already started: (true, true) gives
      // "...card?show_save_card=1&context=settings", and (false, true) gives
      // "...card?context=settings".
      formUrl += ((isCheckout) ? "&" : "?") + "context=settings";
    }

    return formUrl;
  }

  public static String getCvvFormPath() {
    return "page/spreedly_cc_form/1/cvv";
  }
}
