/*
 * Shows a return-policy web page in a bottom sheet, with a spinner while loading and an offline
 * message with a reload prompt when the main page fails while the device is offline. The
 * constructor parses the URL, and onCreateView wires up the close button, the web client and the
 * reload prompt, then starts the first load. The web client tracks error state for each page:
 * onPageStarted clears it, errors on the page's own URL set it, and onPageFinished reveals the
 * page only if no error occurred. Reload taps go through startLoad, whose initialized flag lets
 * only one load start until a page finishes.
 */
package app.commerce;

import app.databinding.ReturnPolicyBinding;
import app.ui.BaseActivity;
import app.ui.RoundedBottomSheetFragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import androidx.core.content.ContextCompat;

/**
 * Bottom dialog to show the item's return policy.
 */
public class ReturnPolicyDialog extends RoundedBottomSheetFragment {
  private static final BCLog LOG = BCLog.uiLog;
  private final URL url;

  private ReturnPolicyBinding binding;
  private boolean isOnline = true;
  private boolean hasError = false;
  private boolean initialized = false;

  /**
   * A malformed address throws a RuntimeException that wraps the parse error, so a bad URL fails
   * at construction rather than at load time.
   */
  public ReturnPolicyDialog(String url) {
    try {
      this.url = new URL(url);
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int getTheme() {
    return R.style.RoundedBottomSheetDialogTheme;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = ReturnPolicyBinding.inflate(inflater, container, false);
    BaseActivity activity = (BaseActivity) getActivity();
    // With no host activity, only the bare layout is returned: no listeners are set and no load
    // starts.
    if(activity == null){
      return binding.getRoot();
    }

    binding.closeButton.setOnClickListener(this::onCloseClick);

    binding.webView.setWebViewClient(new ReturnPolicyWebClient(binding.loadingView));

    // Adjusts the shared offline view: white background, downloads prompt hidden, and the reload
    // prompt routed to onReloadClick.
    binding.offlineMessage.findViewById(R.id.offline_message).setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
    binding.offlineMessage.findViewById(R.id.offline_message_downloads_prompt).setVisibility(View.GONE);
    binding.offlineMessage.findViewById(R.id.offline_message_reload_prompt).setOnClickListener(this::onReloadClick);

    setCancelable(true);

    loadPage();

    return binding.getRoot();
  }

  private void onCloseClick(View v){
    dismiss();
  }

  private void onReloadClick(View v) {
    startLoad();
    // Shows the offline dialog on every tap, even when startLoad skips because a load is already
    // running.
    OfflineMessageView.showOfflineDialog();
  }

  private class ReturnPolicyWebClient extends WebViewClient {

    private final View loadingView;

    public ReturnPolicyWebClient(View loadingView) {
      this.loadingView = loadingView;
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      isOnline = Platform.getNetwork().isOnline();
      hasError = false;
    }

    @Override public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Clearing initialized here lets startLoad accept the next reload tap.
      initialized = false;
      if (!hasError) {
        view.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
      }
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      LOG.error(error, "Return policy error: ", error.getDescription());
      try {
        // Only errors for the page's own address count; failing sub-resources neither set hasError
        // nor hide the page.
        if (request.getUrl().toString().equals(url.toURI().toString())) {
          hasError = true;
          showOfflineIfNeeded();
        }
      } catch (Exception ignore) {
      }
    }

    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      LOG.error("Return policy HTTP error, url: ", request.getUrl().toString(), ", status code: ", errorResponse.getStatusCode(),
          ", reason: ", errorResponse.getReasonPhrase());
      try {
        // A 401 response is not treated as an error, which leaves the outcome to
        // onReceivedHttpAuthRequest.
        if (errorResponse.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
          if (request.getUrl().toString().equals(url.toURI().toString())) {
            hasError = true;
            showOfflineIfNeeded();
          }
        }
      } catch (Exception ignore) {
      }
    }

    @Override public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
      // Credentials are supplied only on staging. In other environments the request is
      // cancelled.
      if (API.getEnvironment() == API.Environment.STAGING) {
        handler.proceed(API.getStagingUsername(), API.getStagingPassword());
      } else {
        handler.cancel();
      }
    }
  }

  private void showOfflineIfNeeded() {
    // Does nothing before the view is inflated.
    if (binding == null) {
      return;
    }
    // While online, an error leaves the spinner on screen: hasError stops onPageFinished from
    // revealing the page, and the offline message appears only when the network is down.
    if (!Platform.getNetwork().isOnline()) {
      isOnline = false;
      binding.webView.setVisibility(View.GONE);
      binding.loadingView.setVisibility(View.GONE);
      binding.offlineMessage.setVisibility(View.VISIBLE);
    }
  }

  public void loadPage() {
    // Before the view is inflated there is nothing to load into, so the call is ignored.
    if(binding == null){
      return;
    }
    // The page stays hidden behind the spinner until onPageFinished shows it.
    binding.webView.setVisibility(View.GONE);
    binding.offlineMessage.setVisibility(View.GONE);
    binding.loadingView.setVisibility(View.VISIBLE);
    binding.webView.loadUrl(url.toString());
  }

  /**
   * Guarded by initialized, so repeated reload taps start only one load until a page finishes.
   */
  private void startLoad(){
    if(!initialized) {
      initialized = true;
      isOnline = true;

      hasError = false;
      loadPage();
    }
  }
}
