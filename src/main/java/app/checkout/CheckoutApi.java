/*
 * Wraps the checkout HTTP endpoints and builds each request body as a map. fetchGroupOrders and
 * startPaypalCheckout send POSTs to "/api/checkout/4/..." and ask for auth only when a user is
 * logged in. submitOrder first validates with findUnfinishedItems and answers PayPal payments
 * locally. For any other payment it posts to the payment's own path with auth required. Every
 * method calls its request synchronously; CheckoutTasks runs them inside background tasks.
 */
package app.checkout;

import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.CheckoutConstants;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.GroupOrdersResponse;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.Order;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.PaymentDetail;
import com.mivevex.shared.checkout.data.PaymentMethod;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.checkout.data.SubmitOrderResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

import com.mivevex.shared.network.ApiRequest;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CheckoutApi {
  public static final BCLog L = BCLog.checkoutLog;

  public final API api = API.getInstance();

  public ArrayList<Order> orders = null;

  /**
   * Prefixes a relative endpoint with the checkout root and version, so "group_orders" becomes
   * "/api/checkout/4/group_orders". A leading slash is rejected because it would yield
   * "/api/checkout/4//group_orders".
   */
  public static String buildEndpoint(String urlEndpoint) {
    if (urlEndpoint.startsWith("/")) {
      throw new IllegalArgumentException("urlEndpoint must not start with a slash");
    }

    // Locale.ENGLISH keeps %d rendering ASCII digits whatever the device locale is.
    return String.format(Locale.ENGLISH, "%s/%d/%s", "/api/checkout", 4, urlEndpoint);
  }

  public GroupOrdersResponse fetchGroupOrders(ArrayList<SaleItem> items, BuyerInfo buyer, ClientPrefs clientPrefs)
          throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
          InterruptedIOException, ProtocolException {
    TypeToken<GroupOrdersResponse> type = new TypeToken<GroupOrdersResponse>() {};

    ApiRequest<GroupOrdersResponse> request = api.createRequest(buildEndpoint("group_orders"), type);
    request.setPost(true);
    // Auth is requested only when logged in, so the call still goes out for a logged-out user.
    request.setRequiresAuth(Login.getInstance().isLoggedIn());

    HashMap<String, Object> params = new HashMap<>();
    params.put("items", items);
    // buyer must be non-null, since both currency and billing country are read from it.
    params.put("currency", buyer.getBuyerCurrency());
    params.put("billing_country", buyer.getBillingCountry());
    params.put("client_prefs", clientPrefs);

    request.setBody(params);
    return request.call();
  }

  public StartPaypalResponse startPaypalCheckout(SaleItem item, ClientPrefs clientPrefs, String paypalVerifyUrl,
                                                 String buyerNote, NotificationPrefs notificationPrefs,
                                                 String referrerInfo)
          throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
          InterruptedIOException, ProtocolException {
    String endpoint = buildEndpoint("start_paypal_checkout");

    TypeToken<StartPaypalResponse> type = new TypeToken<StartPaypalResponse>() {};

    ApiRequest<StartPaypalResponse> request = api.createRequest(endpoint, type);
    request.setPost(true);
    request.setRequiresAuth(Login.getInstance().isLoggedIn());

    HashMap<String, Object> params = new HashMap<>();
    params.put("item", item);
    // The paypalVerifyUrl argument is sent under the "user_agent" key.
    params.put("user_agent", paypalVerifyUrl);
    params.put("purchase_note", buyerNote);
    params.put("notification_prefs", notificationPrefs);
    params.put("referrer_code", referrerInfo);
    // client_prefs is left out when null, whereas fetchGroupOrders puts it unconditionally.
    if (clientPrefs != null) {
      params.put("client_prefs", clientPrefs);
    }

    request.setBody(params);

    return request.call();
  }

  public SubmitOrderResponse submitOrder(Order order, PaymentDetail payment, String buyerNote,
                                         NotificationPrefs notificationPrefs, String referrerInfo)
          throws MalformedResponseException,
          NotLoggedInException,
          ResponseCodeException,
          InterruptedIOException,
          ProtocolException,
          UnfinishedItemsException {
    // Validation runs before any network work, and any issue aborts with the full list of codes.
    ArrayList<CheckoutConstants> issues = findUnfinishedItems(order, payment);
    if (issues.size() != 0) {
      throw new UnfinishedItemsException("We have unfinished business!", issues);
    }

    // For PayPal no request is made: the response is built from the cart ID and signature held by
    // the payment detail. The cast relies on a PAYPAL method always coming with a
    // PayPalPaymentDetail.
    if (payment.getMethod() == PaymentMethod.PAYPAL) {
      PayPalPaymentDetail paypalPayment = (PayPalPaymentDetail) payment;
      return new SubmitOrderResponse(paypalPayment.getCartID(), paypalPayment.getSig());
    }

    // The endpoint comes from the payment detail, not from buildEndpoint, so each payment type
    // decides its own path.
    String endpoint = payment.getPath();
    TypeToken<SubmitOrderResponse> type = new TypeToken<SubmitOrderResponse>() {};

    ApiRequest<SubmitOrderResponse> request = api.createRequest(endpoint, type);
    request.setRequiresAuth(true);
    request.setPost(true);

    HashMap<String, Object> params = new HashMap<>();
    // The buyer is optional and is omitted from the body when absent.
    if (payment.getBuyer() != null) {
      params.put("buyer", payment.getBuyer());
    }
    params.put("payment", payment);
    params.put("items", order.getItems());
    params.put("total", order.getTotals().getTotal());
    params.put("notification_prefs", notificationPrefs);
    params.put("referrer_code", referrerInfo);
    // buyerNote must be non-null here, and an empty note is left out of the body.
    if (!buyerNote.isEmpty()) {
      params.put("purchase_note", buyerNote);
    }

    request.setBody(params);
    SubmitOrderResponse response = request.call();
    // If call() throws, this logging line is skipped.
    L.error("Http Request URL was " + request.getUrl());
    return response;
  }

  /**
   * Collects every problem code instead of stopping at the first, and an empty list means the
   * order may be submitted. Example: an order with no items and a null payment yields
   * [UNFINISHED_ITEMS, UNFINISHED_PAYMENT_INFO].
   */
  public ArrayList<CheckoutConstants> findUnfinishedItems(Order order, PaymentDetail payment) {
    ArrayList<CheckoutConstants> returnCodes = new ArrayList<>();

    // Only the first item's shipping address is checked, and the size guard keeps get(0) off an
    // empty list.
    if (order.getItems().size() > 0 && order.getItems().get(0).getShippingAddress() == null
            && order.hasShipping()) {
      returnCodes.add(CheckoutConstants.UNFINISHED_SHIPPING_ADDRESS);
    }

    if (order.getItems().size() == 0) {
      returnCodes.add(CheckoutConstants.UNFINISHED_ITEMS);
    }

    if (payment == null) {
      L.debug("There's no payment detail!");
      returnCodes.add(CheckoutConstants.UNFINISHED_PAYMENT_INFO);
    } else {
      // A missing payment and an unsupported method add the same code, so the list cannot tell
      // them apart.
      if (!order.checkPaymentMethods(payment.getMethod())) {
        L.debug("Our payment method is not supported :(:(");
        returnCodes.add(CheckoutConstants.UNFINISHED_PAYMENT_INFO);
      }
    }

    return returnCodes;
  }
}
