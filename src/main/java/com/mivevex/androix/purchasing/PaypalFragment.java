/*
 * Runs a checkout payment flow inside a WebView and turns certain navigations into native UI or
 * listener calls. onCreate reads a StartPaypalResponse from the arguments, and onCreateView then
 * sets cookies for its host and loads its URL. The nested client watches each navigation.
 * Error-page paths show a native error panel with an optional retry link. Download paths end the
 * flow by passing the cart id and signature to the listener. A bare root URL on the API host
 * triggers back navigation. Page-finished and resource-error callbacks hide the spinner and report
 * load state to the weakly held listener.
 */
package com.mivevex.androix.purchasing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.widget.PaypalErrorMessage;
import com.mivevex.shared.checkout.data.PayPalPaymentDetail;
import com.mivevex.shared.checkout.data.StartPaypalResponse;
import com.mivevex.shared.network.API;

import app.commerce.CurrencyCallback;
import android.util.Pair;
import com.mivevex.shared.util.BCLog;
import services.AppServices;
import app.stats.StatsController;
import app.ui.BaseScreen;
import util.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * Fragment to display during PayPal web payment flow.
 */
public class PaypalFragment extends BaseScreen {

  /**
   * Bundle key for the serialized StartPaypalResponse; onCreate reads the value back with
   * getSerializable.
   */
  public static String ARG_START_PAYPAL_RESPONSE = "com.mivevex.paypal.args.startPaypalResponse";

  /**
   * Contract the hosting activity implements; the call* methods below invoke it only while the
   * fragment is attached.
   */
  public interface PaypalListener extends CurrencyCallback {
    /** Called with the payment detail once the flow reaches the download page. */
    void onPaymentDetail(PayPalPaymentDetail detail);
    /** An interim Paypal page has finished loading, typically /cart/checkout or booboo page. */
    void onPageLoaded();
    /** The main page failed to load. */
    void onLoadError();
  }

  /**
   * Held weakly so the fragment does not keep the activity reachable; it stays null if the
   * attaching context does not implement PaypalListener.
   */
  public WeakReference<PaypalListener> listenerRef;

  public StartPaypalResponse paypalResponse;

  public WebView webView;
  public View progressView;

  public View errorContainer;
  public PaypalErrorMessage errorMessage;
  public TextView errorTitle;
  public View retryContainer;
  public Button retryButton;
  public TextView retryMessage;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Only a context implementing the listener is recorded; otherwise listenerRef keeps whatever
    // value it already had.
    if (context instanceof PaypalListener) {
      listenerRef = new WeakReference<>((PaypalListener) context);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();
    if (args != null) {
      // configureWebView reads this field when the view is created, so the arguments must carry a
      // response under ARG_START_PAYPAL_RESPONSE.
      paypalResponse = (StartPaypalResponse) args.getSerializable(ARG_START_PAYPAL_RESPONSE);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppServices.getViewUtils().setupActionBar(getAppCompatActivity(), R.layout.action_bar_text,
            getString(R.string.purchase_flow_title_checkout));

    final View content = inflater.inflate(R.layout.purchase_flow_fragment_paypal, container, false);

    // get layout elements
    webView = content.findViewById(R.id.paypal_webview);
    errorContainer = content.findViewById(R.id.error_container);
    errorMessage = content.findViewById(R.id.error_message);
    errorTitle = content.findViewById(R.id.error_title);
    retryContainer = content.findViewById(R.id.retry_container);
    retryButton = content.findViewById(R.id.retry_button);
    retryMessage = content.findViewById(R.id.retry_message);
    progressView = content.findViewById(R.id.progress);

    // configure UI
    errorContainer.setVisibility(View.GONE);
    // The spinner stays visible until onPageFinished sees a matching page or the client handles a
    // download URL.
    progressView.setVisibility(View.VISIBLE);

    // configure webview
    configureWebView();

    return content;
  }

  /**
   * Enables JavaScript and DOM storage for the web checkout, installs the intercepting client,
   * then sets cookies before calling loadUrl so the first request already carries them.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public final void configureWebView() {

    final WebSettings webSettings = webView.getSettings();

    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // default cache behaviour
    webSettings.setDomStorageEnabled(true);             // support html5 content storage
    webSettings.setJavaScriptEnabled(true);

    // configure client
    webView.setWebViewClient(new PaypalWebViewClient());

    // Install cookies to log in
    final CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);

    Uri uri = Uri.parse(paypalResponse.getUrl());
    String domain = "." + uri.getAuthority() + "/";

    cookieManager.setCookie(domain, "client_id=" + paypalResponse.getClientId());

    String token = API.getAuthToken();
    // The auth cookie is added only when a token exists, and its value is passed through
    // API.encodeCookieValue first.
    if (!StringUtils.isEmpty(token)) {   // if has token
      cookieManager.setCookie(domain, "bc_webapp3=" + API.encodeCookieValue(token));
    }

    webView.setVisibility(View.VISIBLE);

    webView.loadUrl(paypalResponse.getUrl());
  }

  /**
   * Used by the retry button: hides the error panel and reloads the web view at the given URL,
   * without showing the spinner again.
   */
  public final void showPage(final Uri url) {
    errorContainer.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    webView.loadUrl(url.toString());
  }

  /**
   * Swaps the web view for the native error panel. It picks a title from the phase and lets
   * PaypalErrorMessage set the text, which returns the two flags that control the retry area.
   */
  public final void showError(final String errorMessageFromBackend, final String paymentIdFromBackend,
                              final int errcodeFromBackend, final String phaseFromBackend,
                              final String cartIdFromBackend, final String sigFromBackend,
                              final Uri calculatedReturnUrl) {
    webView.setVisibility(View.GONE);
    errorContainer.setVisibility(View.VISIBLE);

    // Phase "0" and "1" get their own titles; null or any other value gets the generic title.
    if (phaseFromBackend != null && phaseFromBackend.equals("0")) {
      errorTitle.setText(R.string.purchase_flow_paypal_error_title_phase0);
    } else if (phaseFromBackend != null && phaseFromBackend.equals("1")) {
      errorTitle.setText(R.string.purchase_flow_paypal_error_title_phase1);
    } else {
      errorTitle.setText(R.string.purchase_flow_paypal_error_title);
    }

    // first: whether a retry is possible, second: whether to show the support message
    Pair retryFlags = errorMessage.setError(errorMessageFromBackend, errcodeFromBackend, phaseFromBackend, paymentIdFromBackend);
    boolean retryAttempt = (Boolean) retryFlags.first;
    boolean showSupport = (Boolean) retryFlags.second;

    // For example, retry allowed with a null return URL shows the container but hides the button;
    // showSupport alone shows only the support message.
    if (retryAttempt || showSupport) {
      retryContainer.setVisibility(View.VISIBLE);
      if (retryAttempt && calculatedReturnUrl != null) {
        retryButton.setVisibility(View.VISIBLE);
        // The click listener is replaced on each call, so the button always loads the URL from the
        // most recent error.
        retryButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showPage(calculatedReturnUrl);
          }
        });
      } else {
        retryButton.setVisibility(View.GONE);
      }

      if (showSupport) {
        retryMessage.setVisibility(View.VISIBLE);
      } else {
        retryMessage.setVisibility(View.GONE);
      }
    } else {
      retryContainer.setVisibility(View.GONE);
    }

    // The stats event is recorded for every error shown, including the HTTP 500 case from
    // onReceivedHttpError.
    StatsController.getInstance().recordEvent("checkout_booboo");
  }

  /**
   * Each call* method forwards only when the fragment still has a context and the weak reference
   * has not been cleared; otherwise the event is dropped.
   */
  public final void callPaymentDetail(final PayPalPaymentDetail paymentDetail) {
    final PaypalListener listener = listenerRef.get();
    final Context context = getContext();
    if (context != null && listener != null) {
      listener.onPaymentDetail(paymentDetail);
    }
  }

  public final void callPageLoaded() {
    final PaypalListener listener = listenerRef.get();
    final Context context = getContext();
    if (context != null && listener != null) {
      listener.onPageLoaded();
    }
  }

  public final void callLoadError() {
    final PaypalListener listener = listenerRef.get();
    final Context context = getContext();
    if (context != null && listener != null) {
      listener.onLoadError();
    }
  }

  public class PaypalWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
      BCLog.checkoutLog.debug(urlString);

      Uri uri = Uri.parse(urlString);
      String path = uri.getPath();
      // URIs without a path, such as opaque ones, are left for the WebView to load.
      if (path == null) {
        return false;
      }

      // Substring match anywhere in the path. The error page itself is never loaded; its query
      // parameters drive the native panel instead.
      if (uri.getPath().contains("checkout_booboo")) {

        final String errorMessageFromBackend = uri.getQueryParameter("msg");
        final String paymentIdFromBackend = uri.getQueryParameter("payment_id");

        final String errcodeStringFromBackend = uri.getQueryParameter("err");
        final String sigFromBackend = uri.getQueryParameter("sig");
        final String cartIdFromBackend = uri.getQueryParameter("cart_id");
        final String phaseFromBackend = uri.getQueryParameter("phase");
        String returnUrlFromBackend = uri.getQueryParameter("return_url");
        if (returnUrlFromBackend == null) {
          // A missing return_url is carried into the retry URL as an empty value.
          returnUrlFromBackend = "";
        }

        int errcodeFromBackend = 0;
        if (errcodeStringFromBackend != null) {
          // A non-numeric err value makes parseInt throw NumberFormatException out of this
          // callback.
          errcodeFromBackend = Integer.parseInt(errcodeStringFromBackend, 10);
        }

        // Build the return URL used by the retry button.
        Uri returnUrl = null;
        if (errcodeFromBackend > 0) {
          Uri.Builder builder = new Uri.Builder();
          builder = builder.scheme(uri.getScheme())
                  .authority(uri.getAuthority())
                  .appendPath("cart")
                  .appendPath("checkout_continue")
                  .appendQueryParameter("cart_id", cartIdFromBackend)
                  .appendQueryParameter("payment_id", paymentIdFromBackend)
                  .appendQueryParameter("sig", sigFromBackend)
                  .appendQueryParameter("return_url", returnUrlFromBackend);

          returnUrl = builder.build();
        }

        showError(errorMessageFromBackend, paymentIdFromBackend, errcodeFromBackend, phaseFromBackend,
                cartIdFromBackend, sigFromBackend, returnUrl);
        return true;
      }

      // The download path marks completion: every view is hidden and only the listener continues
      // the flow.
      if (uri.getPath().contains("download")) {
        webView.setVisibility(View.GONE);
        errorContainer.setVisibility(View.GONE);

        progressView.setVisibility(View.GONE);

        final String cartIdString = uri.getQueryParameter("cart_id");
        final String sig = uri.getQueryParameter("sig");

        // A missing cart_id gives a null cartId in the detail; a non-numeric one makes parseLong
        // throw.
        Long cartId = null;
        if (cartIdString != null) {
          cartId = Long.parseLong(cartIdString);
        }

        final PayPalPaymentDetail paymentDetail = new PayPalPaymentDetail(cartId, sig);
        callPaymentDetail(paymentDetail);

        return true;
      }

      // A URL on the API host with no path segments is treated as a cancelled flow and mapped to a
      // back press; other hosts and paths fall through to normal loading.
      if (uri.getAuthority() != null) {
        if (uri.getAuthority().equalsIgnoreCase(API.getInstance().getHost())) {
          if (uri.getPathSegments().isEmpty()) {
            BCLog.checkoutLog.debug("User canceled the paypal flow and " +
                    "got redirected back to bandcamp. Hijacking and simulating back button press.");
            requireActivity().onBackPressed();
            return true;
          }
        }
      }

      // Let the WebView load everything else itself.
      return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      super.onPageStarted(view, url, icon);

      BCLog.checkoutLog.debug(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      BCLog.checkoutLog.debug(url);

      // paypal loads some things lazily like forms in the iframes that don't change the web URL,
      // so be VERY EXPLICIT about watching for the first page of the Paypal flow to load;
      // paypal and booboo pages only count while the progress spinner is still showing
      if (url.contains("/cart/checkout")
              || (url.contains("paypal.com") || url.contains("booboo")) && progressView.getVisibility() == View.VISIBLE) {
        // Because && binds tighter than ||, any /cart/checkout page matches whether or not the
        // spinner is showing. Pages containing paypal.com or booboo match only while it is
        // visible. As a result, callPageLoaded can fire again on later checkout pages.
        BCLog.checkoutLog.debug("Finished loading first paypal page or interim checkout/booboo, hiding progress spinner.");
        progressView.setVisibility(View.GONE);
        callPageLoaded();
      }
    }

    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest webResourceRequest,
                                final WebResourceError webResourceError) {

      BCLog.checkoutLog.debug("Paypal client received an error: " + webResourceError.getErrorCode() + " for resource " + webResourceRequest.getUrl());

      // ignore errors on tracking domain junk
      final String authority = webResourceRequest.getUrl().getHost();

      // Errors from t.paypal.com, or from hosts not containing paypal.com, get default handling
      // with no listener call.
      if (authority.equals("t.paypal.com") || !authority.contains("paypal.com")) {
        super.onReceivedError(view, webResourceRequest, webResourceError);
        return;
      }

      // get host for comparison to current host
      final String host = API.getInstance().getHost();
      // Only errors whose host equals the API host reach the switch. Combined with the previous
      // check, that host must also contain paypal.com.
      if (!authority.equals(host)) {
        // ignore non-host errors (also could be other PayPal hosts for tracking scripts etc)
        super.onReceivedError(view, webResourceRequest, webResourceError);
        return;
      }

      switch (webResourceError.getErrorCode()) {
        // I/O and connect errors are reported whichever resource failed.
        case WebViewClient.ERROR_IO:
        case WebViewClient.ERROR_CONNECT:
          callLoadError();
          super.onReceivedError(view, webResourceRequest, webResourceError);
          break;

        // for these errors, check that url matches (could be referral, not main page)
        case WebViewClient.ERROR_HOST_LOOKUP:
        case WebViewClient.ERROR_TIMEOUT:

          // Reported only when the failing request is the current page URL, so failures of
          // subresources are ignored.
          if (webResourceRequest.getUrl().toString().equals(view.getUrl())) {
            callLoadError();
          }
          super.onReceivedError(view, webResourceRequest, webResourceError);
          break;

        // handle anything else as default
        default:
          super.onReceivedError(view, webResourceRequest, webResourceError);
          break;
      }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Credentials are supplied only in the staging environment; elsewhere the request is
      // cancelled.
      if (API.getEnvironment() == API.Environment.STAGING) {
        // Credentials come from API and are supplied only in staging; any other environment
        // cancels the challenge.
        handler.proceed(API.getStagingUsername(), API.getStagingPassword());
      } else {
        handler.cancel();
      }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      int errorCode = errorResponse.getStatusCode();
      // An HTTP 500 from the API host shows the native error with ERROR_SERVER and no retry URL,
      // so the retry button is hidden. Other statuses and hosts get default handling.
      if (request.getUrl().getHost().equals(API.getInstance().getHost())) {
        if (errorCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
          String paymentId = request.getUrl().getQueryParameter("payment_id");
          String cartId = request.getUrl().getQueryParameter("cart_id");
          showError(null, paymentId, PaypalErrorMessage.ERROR_SERVER, null, cartId, null, null);
          return;
        }
      }

      super.onReceivedHttpError(view, request, errorResponse);
    }
  }
}
