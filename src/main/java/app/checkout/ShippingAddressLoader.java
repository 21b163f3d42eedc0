/*
 * Loads a saved shipping address in the background and builds the URL of the web address form.
 * fetchShippingAddress runs ShippingAddressApi.addressInfoRequest in a BackgroundTask on the
 * shared thread pool. It passes the payload and mThrowable to the callback together, if a callback
 * was given. buildAddressFormUrl is static and needs no loader state.
 */
package app.checkout;

import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import tasks.BackgroundTask;

import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.URLEncoder;

public class ShippingAddressLoader {
  public interface ShippingAddressCallback {
    void onAddressLoaded(ShippingAddress payload, Throwable error);
  }

  public static ShippingAddressLoader instance = new ShippingAddressLoader();
  public final ShippingAddressApi api;

  public static ShippingAddressLoader getInstance() {
    return instance;
  }

  public ShippingAddressLoader() {
    this.api = ShippingAddressApi.getInstance();
  }

  public void fetchShippingAddress(final long addressId, final String sig, final ShippingAddressCallback callback) {
    new BackgroundTask<ShippingAddress>() {
      @Override
      public ShippingAddress doInBackground()
              throws MalformedResponseException, NotLoggedInException,
              ResponseCodeException, InterruptedIOException, ProtocolException {
        return api.addressInfoRequest(addressId, sig).call();
      }

      @Override
      public void onPostExecute(ShippingAddress payload) {
        // A null callback is allowed, and the loaded address is then dropped.
        if (callback != null) {
          callback.onAddressLoaded(payload, mThrowable);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }


  public static String buildAddressFormUrl(Long addressId, String sig, boolean showSaveAddress, boolean setDefault) {
    String urlTemplate = "/page/shipping_address/1/mobile_app_address_form?show_save_address=%s";
    // String.format writes the boolean as the literal text "true" or "false", giving for example
    // show_save_address=false.
    String formUrl = String.format(urlTemplate, showSaveAddress);

    // Seed parameters are added only for a positive ID, and null or 0 adds none. Example: (7, sig,
    // false, true) yields
    // "...?show_save_address=false&seed_address_id=7&seed_address_info_params_sig=<encoded
    // sig>&context=settings".
    if (addressId != null && addressId > 0) {
      formUrl += "&seed_address_id=" + addressId;
      try {
        // The signature is URL-encoded so that characters such as "+" or "/" survive in the query
        // string. UTF-8 is a standard charset on every Java platform, so the empty catch is not
        // expected to run.
        formUrl += "&seed_address_info_params_sig=" + URLEncoder.encode(sig, "UTF-8");
      } catch (UnsupportedEncodingException ignored) {
      }
    }

    if (setDefault) {
      // A query string always exists by this point, so "&" is always the right separator here.
      formUrl += "&context=settings";
    }

    return formUrl;
  }

}
