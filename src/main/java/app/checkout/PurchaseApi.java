/*
 * The three loads share one pattern. Each builds a request from a method name under the
 * /api/checkout root and fills its parameters. It then sends the request in a BackgroundTask on
 * AsyncTask's thread pool and passes payload and mThrowable together to a one-method callback. The
 * loads differ in how they send: extras is a POST that always needs login, shipping and tax is a
 * POST that needs login only when a fan is logged in, and trader details sets neither POST nor
 * auth.
 */
package app.checkout;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.purchasing.data.ExtrasResponse;
import com.mivevex.fanapp.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.fanapp.purchasing.data.TraderDetails;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.util.AsyncTask;

import tasks.BackgroundTask;

/**
 * Requests of the buy screen under /api/checkout, at API version 4. Each load runs on the thread
 * pool and reports on the main thread; the error reaches the callback unconverted.
 */
public class PurchaseApi extends FanAppAPI {
  public interface ExtrasCallback {
    void onExtrasLoaded(ExtrasResponse payload, Throwable error);
  }

  public interface ShippingAndTaxCallback {
    void onShippingAndTaxLoaded(ShippingAndTaxResponse payload, Throwable error);
  }

  public interface TraderDetailsCallback {
    void onTraderDetailsLoaded(TraderDetails payload, Throwable error);
  }

  /**
   * A shared instance for callers; the public constructor still accepts other roots.
   */
  public static final PurchaseApi instance = new PurchaseApi("/api/checkout");

  public PurchaseApi(String root) {
    super(root);
  }

  public static PurchaseApi getInstance() {
    return instance;
  }

  @Override
  public int getApiVersion() {
    return 4;
  }

  /**
   * The logged-in fan's extras, such as a gift card balance.
   */
  public void loadExtras(final ExtrasCallback callback) {
    final GsonRequest<ExtrasResponse> request = createRequest("purchase_extras", ExtrasResponse.class);
    request.setPost(true);
    request.setRequiresAuth(true);
    new BackgroundTask<ExtrasResponse>() {
      @Override
      public ExtrasResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(ExtrasResponse payload) {
        // The callback gets both values as they stand and must check the error before reading the
        // payload.
        callback.onExtrasLoaded(payload, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Shipping and tax of a package for the quantity and the buyer's location; usZip may be null.
   */
  public void loadShippingAndTax(long packageId, float itemAmount, int quantity, String currency, String country,
                                 String usZip, final ShippingAndTaxCallback callback) {
    final GsonRequest<ShippingAndTaxResponse> request = createRequest("shipping_and_tax", ShippingAndTaxResponse.class);
    // All parameters are put before the task starts, so the background call sends them as they
    // were at this moment.
    Params params = request.getParams();
    params.put("package_id", packageId);
    params.put("item_amount", itemAmount);
    params.put("quantity", quantity);
    params.put("currency", currency);
    params.put("country", country);
    // us_zip is put even when usZip is null; how a null value is sent depends on Params.
    params.put("us_zip", usZip);
    request.setPost(true);
    // A logged-out buyer can still get a quote. Authentication is required only while Login
    // reports a session, so one call serves both cases.
    request.setRequiresAuth(Login.getInstance().isLoggedIn());
    new BackgroundTask<ShippingAndTaxResponse>() {
      @Override
      public ShippingAndTaxResponse doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(ShippingAndTaxResponse payload) {
        // Payload and error arrive together, just as with extras.
        callback.onShippingAndTaxLoaded(payload, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * The legal details of the label or band that sells an item.
   */
  public void loadTraderDetails(long labelOrBandId, final TraderDetailsCallback callback) {
    // Neither setPost nor setRequiresAuth is called here, so this request keeps GsonRequest's
    // defaults for both.
    final GsonRequest<TraderDetails> request = createRequest("trader_details", TraderDetails.class);
    // The id goes out as band_id whether it names a label or a band.
    request.getParams().put("band_id", labelOrBandId);
    new BackgroundTask<TraderDetails>() {
      @Override
      public TraderDetails doInBackground() throws Exception {
        return request.call();
      }

      @Override
      public void onPostExecute(TraderDetails payload) {
        callback.onTraderDetailsLoaded(payload, mThrowable);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
