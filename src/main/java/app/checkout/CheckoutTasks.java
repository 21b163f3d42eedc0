/*
 * Runs each CheckoutApi call in a BackgroundTask on the shared thread pool and reports back
 * through a single CheckoutCallback that has one method per operation. Tasks launched from one
 * CheckoutTasks share the CheckoutApi its constructor created. Each task copies its inputs into
 * final fields when constructed, calls the API in doInBackground, and in onPostExecute passes the
 * payload along with mThrowable run through CheckoutClientException.toCheckoutException. None of
 * the tasks null-checks the callback before invoking it, so every caller must supply one.
 */
package app.checkout;

import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import tasks.BackgroundTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class CheckoutTasks {
  public interface CheckoutCallback {
    void onGroupOrders(GroupOrdersResponse payload, Throwable error);

    void onStartPaypal(StartPaypalResponse payload, Throwable error);

    void onUnfinishedItems(List<CheckoutConstants> payload, Throwable error);

    void onSubmitOrder(SubmitOrderResponse payload, Throwable error);
  }

  public CheckoutApi checkoutApi;
  /**
   * Created at class load; getInstance returns this object, but the public constructor still
   * allows separate instances with their own CheckoutApi.
   */
  public static CheckoutTasks instance = new CheckoutTasks();

  public static CheckoutTasks getInstance() {
    return instance;
  }

  public CheckoutTasks() {
    checkoutApi = new CheckoutApi();
  }

  public void loadGroupOrders(
          ArrayList<SaleItem> items, BuyerInfo buyer, ClientPrefs clientPrefs, CheckoutCallback callback) {
    new GroupOrdersTask(checkoutApi, callback, items, buyer, clientPrefs)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void loadStartPaypal(
          Order order, ClientPrefs clientPrefs, String paypalVerifyUrl, String buyerNote,
          NotificationPrefs notificationPrefs, String referrerInfo, CheckoutCallback callback) {
    // paypalVerifyUrl is stored as the task's userAgent and ends up under the "user_agent" body
    // key.
    new StartPaypalTask(
            checkoutApi, callback, order, clientPrefs, paypalVerifyUrl, buyerNote, notificationPrefs, referrerInfo)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void loadUnfinishedItems(Order order, PaymentDetail payment, CheckoutCallback callback) {
    new UnfinishedItemsTask(checkoutApi, callback, order, payment)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void loadSubmitOrder(Order order, PaymentDetail payment, String buyerNote,
                              NotificationPrefs prefs, String referrerInfo, CheckoutCallback callback) {
    new SubmitOrderTask(checkoutApi, callback, order, payment, buyerNote, prefs, referrerInfo)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Prices a cart by asking the server to group its items into orders for the buyer's currency and
   * billing country.
   */
  public static class GroupOrdersTask extends BackgroundTask<GroupOrdersResponse> {
    public final CheckoutCallback callback;
    public final CheckoutApi api;

    public final BuyerInfo buyerInfo;
    public final ArrayList<SaleItem> items;
    public final ClientPrefs prefs;

    public GroupOrdersTask(CheckoutApi api, CheckoutCallback callback, ArrayList<SaleItem> items,
                           BuyerInfo buyerInfo, ClientPrefs clientPrefs) {
      this.api = api;
      this.callback = callback;
      this.items = items;
      this.buyerInfo = buyerInfo;
      this.prefs = clientPrefs;
    }

    @Override
    public GroupOrdersResponse doInBackground() throws MalformedResponseException, NotLoggedInException,
            ResponseCodeException, InterruptedIOException, ProtocolException {
      return api.fetchGroupOrders(items, buyerInfo, prefs);
    }

    @Override
    public void onPostExecute(GroupOrdersResponse payload) {
      // The raw mThrowable is passed through toCheckoutException before it reaches the callback,
      // and the payload is passed as it stands.
      callback.onGroupOrders(payload, CheckoutClientException.toCheckoutException(mThrowable));
    }
  }

  /**
   * Although it receives a whole Order, this task sends only one item to startPaypalCheckout.
   */
  public static class StartPaypalTask extends BackgroundTask<StartPaypalResponse> {
    public final CheckoutCallback callback;
    public final CheckoutApi api;

    public final Order order;
    public final ClientPrefs clientPrefs;
    /**
     * Holds the paypalVerifyUrl value passed in by loadStartPaypal.
     */
    public final String userAgent;
    public final String purchaseNote;
    public final NotificationPrefs notificationPrefs;
    public final String referrerInfo;

    public StartPaypalTask(CheckoutApi api, CheckoutCallback callback, Order order, ClientPrefs clientPrefs,
                           String userAgent, String purchaseNote, NotificationPrefs notificationPrefs,
                           String referrerInfo) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.clientPrefs = clientPrefs;
      this.userAgent = userAgent;
      this.purchaseNote = purchaseNote;
      this.notificationPrefs = notificationPrefs;
      this.referrerInfo = referrerInfo;
    }

    @Override
    public StartPaypalResponse doInBackground() throws MalformedResponseException,
            NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
      // Only the first item is used, and an order with no items makes get(0) throw
      // IndexOutOfBoundsException.
      SaleItem item = order.getItems().get(0);
      return api.startPaypalCheckout(item, clientPrefs, userAgent, purchaseNote, notificationPrefs, referrerInfo);
    }

    @Override
    public void onPostExecute(StartPaypalResponse payload) {
      callback.onStartPaypal(payload, CheckoutClientException.toCheckoutException(mThrowable));
    }
  }

  /**
   * findUnfinishedItems makes no network call, yet running it as a task still delivers its result
   * through the same callback path as the other operations.
   */
  public static class UnfinishedItemsTask extends BackgroundTask<List<CheckoutConstants>> {
    public final CheckoutCallback callback;
    public final CheckoutApi api;

    public final Order order;
    public final PaymentDetail detail;

    public UnfinishedItemsTask(CheckoutApi api, CheckoutCallback callback, Order order, PaymentDetail detail) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.detail = detail;
    }

    @Override
    public List<CheckoutConstants> doInBackground() {
      return api.findUnfinishedItems(order, detail);
    }

    @Override
    public void onPostExecute(List<CheckoutConstants> payload) {
      // The payload is the full list of unfinished codes, and an empty list means nothing is
      // missing.
      callback.onUnfinishedItems(payload, CheckoutClientException.toCheckoutException(mThrowable));

    }
  }

  /**
   * A validation failure inside submitOrder leaves doInBackground as an UnfinishedItemsException
   * and does not go to onUnfinishedItems.
   */
  public static class SubmitOrderTask extends BackgroundTask<SubmitOrderResponse> {
    public final CheckoutCallback callback;
    public final CheckoutApi api;

    public final Order order;
    public final PaymentDetail detail;
    public final String purchaseNote;
    public final NotificationPrefs notificationPrefs;
    public final String referrerInfo;

    public SubmitOrderTask(CheckoutApi api, CheckoutCallback callback, Order order, PaymentDetail detail,
                           String purchaseNote, NotificationPrefs notificationPrefs, String referrerInfo) {
      this.api = api;
      this.callback = callback;
      this.order = order;
      this.detail = detail;
      this.purchaseNote = purchaseNote;
      this.notificationPrefs = notificationPrefs;
      this.referrerInfo = referrerInfo;
    }

    @Override
    public SubmitOrderResponse doInBackground()
            throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
            InterruptedIOException, ProtocolException, UnfinishedItemsException {
      // For a PayPal payment this returns at once without a request, using the cart ID and
      // signature held by the detail.
      return api.submitOrder(order, detail, purchaseNote, notificationPrefs, referrerInfo);
    }

    @Override
    public void onPostExecute(SubmitOrderResponse payload) {
      callback.onSubmitOrder(payload, CheckoutClientException.toCheckoutException(mThrowable));
    }
  }
}
