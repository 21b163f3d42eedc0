/*
 * Each call builds an authenticated GsonRequest and runs request.call() inside a BackgroundTask on
 * AsyncTask's thread pool. The outcome goes to the listener from onPostExecute. The prefs load
 * hands over payload and error together. The two deletes choose between a success and a failure
 * method by whether the task recorded a throwable. The shared instance keeps no fields of its own,
 * so calls do not depend on one another's order.
 */
package app.checkout;

import com.mivevex.fanapp.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.util.AsyncTask;
import com.google.gson.reflect.TypeToken;

import tasks.BackgroundTask;

/**
 * The fan's saved payment details as settings shows them: the stored card and the default shipping
 * address, and deleting either. Results arrive on the main thread.
 */
public class CheckoutController {
  public interface PurchasePrefsListener {
    void onPurchasePrefsLoaded(SavedPurchasePrefsResponse response, Throwable error);
  }

  public interface CardListener {
    void onCardDeleted(EmptyResponse response);

    void onCardDeleteFailed(Throwable error);
  }

  public interface AddressListener {
    void onAddressDeleted(EmptyResponse response);

    void onAddressDeleteFailed(Throwable error);
  }

  public static final CheckoutController instance = new CheckoutController();

  public static CheckoutController getInstance() {
    return instance;
  }

  /**
   * GET /api/checkout/4/saved_purchase_prefs.
   */
  public void loadPurchasePrefs(final PurchasePrefsListener listener) {
    // The request is made through the shared API with a path from CheckoutApi and typed by a
    // TypeToken. The two deletes instead ask their own API objects for a request by method name
    // and class.
    final GsonRequest<SavedPurchasePrefsResponse> request = API.getInstance().createRequest(
        CheckoutApi.buildEndpoint("saved_purchase_prefs"), new TypeToken<SavedPurchasePrefsResponse>() {});
    request.setRequiresAuth(true);
    new BackgroundTask<SavedPurchasePrefsResponse>() {
      @Override
      public SavedPurchasePrefsResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(SavedPurchasePrefsResponse payload) {
        // Both arguments are passed unchecked, so the listener must test the error before it uses
        // the payload.
        listener.onPurchasePrefsLoaded(payload, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * POST /api/card/1/delete_stored_card.
   */
  public void deleteStoredCard(final CardListener listener) {
    // Unlike the prefs load, this request is marked as a POST before it is sent.
    final GsonRequest<EmptyResponse> request = CardApi.getInstance().createRequest("delete_stored_card", EmptyResponse.class);
    request.setPost(true);
    request.setRequiresAuth(true);
    new BackgroundTask<EmptyResponse>() {
      @Override
      public EmptyResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(EmptyResponse payload) {
        // A recorded throwable wins. onCardDeleteFailed runs and onCardDeleted is skipped,
        // whatever the payload holds.
        if (mThrowable != null) {
          listener.onCardDeleteFailed(mThrowable);
        } else {
          listener.onCardDeleted(payload);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * POST /api/shipping_address/2/delete_default_address.
   */
  public void deleteShippingAddress(final AddressListener listener) {
    // Same shape as the card delete, but the request comes from ShippingAddressApi.
    final GsonRequest<EmptyResponse> request = ShippingAddressApi.getInstance().createRequest("delete_default_address", EmptyResponse.class);
    request.setPost(true);
    request.setRequiresAuth(true);
    new BackgroundTask<EmptyResponse>() {
      @Override
      public EmptyResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(EmptyResponse payload) {
        // Exactly one of the two address callbacks runs per call, chosen by whether mThrowable is
        // set.
        if (mThrowable != null) {
          listener.onAddressDeleteFailed(mThrowable);
        } else {
          listener.onAddressDeleted(payload);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
