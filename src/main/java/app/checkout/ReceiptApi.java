package app.checkout;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.purchasing.data.MobileReceiptResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.util.AsyncTask;

import tasks.BackgroundTask;

/**
 * Fetches the receipt of a completed order under /api/checkout, at API version 4.
 */
public class ReceiptApi extends FanAppAPI {
  public interface ReceiptResponseListener {
    void onReceiptResponse(MobileReceiptResponse response, Throwable error);
  }

  public static final ReceiptApi instance = new ReceiptApi("/api/checkout");

  public ReceiptApi(String root) {
    super(root);
  }

  public static ReceiptApi getInstance() {
    return instance;
  }

  @Override
  public int getApiVersion() {
    return 4;
  }

  /**
   * The cart id and its signature identify the order, so a buyer without a login (PayPal) can read
   * it too. The listener hears on the main thread.
   */
  public void fetchReceipt(Long cartId, String signature, final ReceiptResponseListener listener) {
    final GsonRequest<MobileReceiptResponse> request = createRequest("mobile_receipt", MobileReceiptResponse.class);
    Params params = request.getParams();
    params.put("cart_id", cartId);
    params.put("sig", signature);
    request.setPost(true);
    request.setRequiresAuth(Login.getInstance().isLoggedIn());
    new BackgroundTask<MobileReceiptResponse>() {
      @Override
      public MobileReceiptResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(MobileReceiptResponse payload) {
        listener.onReceiptResponse(payload, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
