/*
 * Shows a web form in a bottom sheet for re-entering a card security code, and reports the result
 * through a weakly held callback. onCreate builds the form address, a background task fetches its
 * request headers, and the page then loads with those headers. The web client watches navigations:
 * a bc-cvv link with authority verified means success, any other bc-cvv link means failure, and a
 * main-frame error switches to the offline message with a retry button. The host calls onCvvError
 * after each rejected code, and the third rejection dismisses the sheet.
 */
package app.commerce;

import app.checkout.CardFormLoader;
import app.databinding.CvvBinding;
import app.ui.BaseBottomSheet;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.widget.DiscoverSelector;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Map;

public class CvvDialog extends BaseBottomSheet {
	private WebViewClient webClient;
	private URL url = null;
	/**
	 * Held weakly so the sheet does not keep the caller alive. setCallback must run before any
	 * path that reads it, because those paths call get() without checking the reference itself.
	 */
	private WeakReference<CvvCallback> callbackRef;
	private CvvBinding binding;
	/**
	 * Counts rejected codes reported through onCvvError. It is reset to zero each time the view is
	 * created.
	 */
	private int failCount;
	/**
	 * Set by a main-frame load failure or by a navigation while offline, and cleared only by
	 * reload. While it is set, navigations and page finishes keep the offline message on screen.
	 */
	private boolean loadFailed;

	@Override public int getTheme() {
		return R.style.RoundedBottomSheetDialogTheme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = API.getInstance().buildUrl(CardFormLoader.getCvvFormPath());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = CvvBinding.inflate(inflater, container, false);

		webClient = new CvvWebClient(binding.loadingView);
		binding.webView.setWebViewClient(webClient);

		binding.retryButton.setOnClickListener(this::onRetryClick);
		reload();
		failCount = 0;

		binding.closeButton.setOnClickListener(this::onCloseClick);
		setCancelable(true);
		return binding.getRoot();
	}

	private class CvvWebClient extends WebViewClient {
		private final View loadingView;

		public CvvWebClient(View loadingView) {
			this.loadingView = loadingView;
		}

		@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			DiscoverSelector.log.debug(request.getUrl());
			// An offline navigation is marked as failed but is not blocked; returning false still
			// hands it to the WebView.
			if(!Platform.getNetwork().isOnline()){
				loadFailed = true;
				onLoadFailed();
				return false;
			}

			if (loadFailed) {
				onLoadFailed();
				return false;
			}

			Uri url = request.getUrl();
			if (url.getPath() == null) {
				return false;
			}
			String scheme = url.getScheme();
			if (scheme.equals("bc-cvv")) {
				String authority = url.getAuthority();
				// Handle CVV verification
				if (authority.equals("verified")) {
					if (callbackRef.get() != null) {
						// After verification the sheet cannot be swiped away while the caller
						// finishes, and the spinner replaces the form. If the callback is gone,
						// control falls through to the final return false.
						setCancelable(false);
						callbackRef.get().onVerified();
						binding.loadingView.setVisibility(View.VISIBLE);
						binding.webView.setVisibility(View.GONE);
						return true;
					}
				} else {
					showErrorAndDismiss(getString(R.string.security_code_form_unknown_error));
					if (callbackRef.get() != null) {
						callbackRef.get().onCancel();
					}
					return true;
				}
			} else {
				// Navigations that are not bc-cvv load inside the view only on staging. Everywhere
				// else, returning true blocks them.
				if (API.getEnvironment() == API.Environment.STAGING) {
					binding.loadingView.setVisibility(View.GONE);
					binding.webView.setVisibility(View.VISIBLE);
					return false;
				} else {
					return true;
				}
			}

			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			DiscoverSelector.log.debug("onPageFinished, url is: " + url);
			if(loadFailed){
				onLoadFailed();
			} else {
				loadingView.setVisibility(View.GONE);
				binding.webView.setVisibility(View.VISIBLE);
				binding.offlineMessage.setVisibility(View.GONE);
			}
		}

		@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			if (request.isForMainFrame()) {
				loadFailed = true;
				onLoadFailed();
			}
		}

		@Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			try {
				// Only a status of 400 or above on the form's own address counts as a failure, so
				// sub-resource errors are ignored. Any exception from converting the URL is
				// swallowed.
				if (errorResponse.getStatusCode() >= 400) {
					if (request.getUrl().toString().equals(url.toURI().toString())) {
						loadFailed = true;
						onLoadFailed();
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	private void onRetryClick(View v) {
		reload();
	}

	private void onCloseClick(View v) {
		if (callbackRef.get() != null && isAdded()) {
			callbackRef.get().onCancel();
			dismiss();
		}
	}

	public void reload() {
		loadFailed = false;
		// When the device is offline, the offline message is shown straight away and no page load
		// is attempted.
		if (Platform.getNetwork().isOnline()) {
			binding.webView.setVisibility(View.GONE);
			binding.loadingView.setVisibility(View.VISIBLE);
			binding.offlineMessage.setVisibility(View.GONE);
			AsyncTask.execute(this::loadPageAsync);
		} else {
			onLoadFailed();
		}
	}

	public void setCallback(CvvCallback callback) {
		this.callbackRef = new WeakReference<>(callback);
	}

	@Override public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callbackRef.get() != null) {
			callbackRef.get().onCancel();
		}
	}

	public void onCvvError(String message) {
		failCount++;
		// For example, after the first and second rejections the form is shown again with submit
		// enabled; the third shows the message and dismisses the sheet.
		if(failCount >= 3){
			showErrorAndDismiss(message);
			return;
		}
		binding.loadingView.setVisibility(View.GONE);
		binding.webView.setVisibility(View.VISIBLE);
		// Calls JavaScript functions defined by the loaded form page to show the validation error
		// and re-enable submit.
		binding.webView.loadUrl("javascript:showCVVValidationError()");
		binding.webView.loadUrl("javascript:enableSubmit()");
		setCancelable(true);
	}

	private void onLoadFailed() {
		binding.webView.setVisibility(View.GONE);
		binding.loadingView.setVisibility(View.GONE);
		binding.offlineMessage.setVisibility(View.VISIBLE);
	}

	public void showErrorAndDismiss(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		dismiss();
	}

	// Fetches the request headers off the main thread, then loads the form with them.
	private void loadPageAsync() {
		Map headers = API.getInstance().getHeaders(url.toString());
		// Posts back through the platform dispatcher, so the WebView is driven from there rather
		// than from the background task.
		Platform.getDispatcher().post(() -> loadUrlWithHeaders(headers));
	}

	private void loadUrlWithHeaders(Map heads) {
		binding.webView.loadUrl(url.toString(), heads);
	}
}
