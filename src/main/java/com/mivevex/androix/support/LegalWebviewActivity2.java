/*
 * Shows a web page given by URL in a web view, switching between a progress view, the web view and
 * an offline message. start() passes the title resource and URL as extras, and onCreate reads
 * them, wires up the views and LegalWebClient, and begins loading. Client callbacks share the
 * activity's online and loadError flags. A failed main-frame load sets loadError and hands over to
 * showOfflineMessage. The reload prompt calls startLoading, which reloads only while busRegistered
 * is clear; that flag is cleared again by showOfflineMessage.
 */
package com.mivevex.androix.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.BaseActivity;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.BCWebView;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;

import services.AppServices;

/**
 * Shows a legal document loaded from a URL in a web view, with an offline message and a reload prompt.
 */
public class LegalWebviewActivity2 extends BaseActivity {
	public boolean online = true;
	/**
	 * Set by startLoading and cleared by showOfflineMessage; while it is true, further taps on the
	 * reload prompt do nothing.
	 */
	public boolean busRegistered = false;
	public View progressView;
	public View offlineView;
	public BCWebView webView;
	public String url;
	public WebViewClient webViewClient;
	/**
	 * Set when the main frame fails to load and keeps onPageFinished from showing the web view
	 * until startLoading clears it.
	 */
	public boolean loadError = false;
	public class LegalWebClient extends WebViewClient {
		public final View progressView;

		public LegalWebClient(View progressView) {
			this.progressView = progressView;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Runs for every resource, showing the offline message if the online flag read at page
			// start is false.
			if (!online) {
				offlineView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!loadError) {
				webView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				offlineView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Rechecks connectivity at the start of each page load, so onLoadResource acts on this
			// load's state.
			online = Platform.getNetwork().isOnline();
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Errors for sub-resources are ignored; only a failed main document switches to the
			// offline message.
			if (!request.isForMainFrame()) {
				return;
			}
			loadError = true;
			showOfflineMessage();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Credentials are supplied only in the staging environment; elsewhere the request is
			// cancelled.
			if (API.getEnvironment() == API.Environment.STAGING) {
				handler.proceed(API.getStagingUsername(), API.getStagingPassword());
			} else {
				handler.cancel();
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			if (!request.isForMainFrame()) {
				return;
			}
			loadError = true;
			showOfflineMessage();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			if (uri.toString().startsWith("mailto:")) {
				try {
					startActivity(new Intent(Intent.ACTION_SENDTO, uri));
				} catch (ActivityNotFoundException e) {
					// No app can handle the link.
				}
			} else {
				view.loadUrl(uri.toString());
			}
			// Returning true means every navigation is handled here: mailto links go to an app
			// that can send to them, and any other URL is loaded in this same web view.
			return true;
		}
	};

	/** Call to spawn a web view with this activity to view legal documents online. */
	public static void start(Context context, int titleResId, String url) {
		// These extra keys must match the ones read in onCreate.
		Intent intent = new Intent(context, LegalWebviewActivity2.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("com.mivevex.androix.support.title", titleResId);
		intent.putExtra("com.mivevex.androix.support.url", url);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.legal_webview_activity2);

		final Bundle extras = getIntent().getExtras();
		// A missing title extra reads as 0.
		final int titleResId = extras.getInt("com.mivevex.androix.support.title");

		url = extras.getString("com.mivevex.androix.support.url");

		webView = findViewById(R.id.legal_webview);
		progressView = findViewById(R.id.progress);
		offlineView = findViewById(R.id.offline_message_container);
		TextView offlineReloadPromptTextView = findViewById(R.id.offline_message_reload_prompt);
		offlineReloadPromptTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LegalWebviewActivity2.this.startLoading();
				OfflineMessageView.showOfflineDialog();
			}
		});
		setTitle(titleResId);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		online = Platform.getNetwork().isOnline();
		offlineView.setVisibility(online ? View.GONE : View.VISIBLE);

		AppServices.getViewUtils().setupActionBarById(this, R.layout.action_bar_text, titleResId);

		webViewClient = new LegalWebClient(progressView);
		webView.setWebViewClient(webViewClient);

		showProgressAndLoad();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching the client stops later page callbacks from reaching this activity's views
		// after it is destroyed.
		webView.setWebViewClient(null);
		webViewClient = null;
	}

	public void showProgressAndLoad() {
		offlineView.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	public final void startLoading() {
		// Resetting online and loadError lets the new load's onPageFinished show the page again.
		// Taps made before the next error are ignored by the flag check.
		if (!busRegistered) {
			busRegistered = true;
			online = true;
			loadError = false;
			showProgressAndLoad();
		}
	}

	public void showOfflineMessage() {
		// When called from the error callbacks, loadError is already set, so the finish callback
		// of this blank load does not bring the web view back.
		webView.loadUrl("about:blank");
		online = false;
		webView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		offlineView.setVisibility(View.VISIBLE);
		if (busRegistered) {
			AppServices.getInstance().unregister(this);
		}
		busRegistered = false;
	}
}
