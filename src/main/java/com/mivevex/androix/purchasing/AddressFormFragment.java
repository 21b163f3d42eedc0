/*
 * Runs the address form flow. onCreate turns the arguments into the form URL, and onCreateView
 * loads it behind the progress view. The web view client reveals the page once it finishes without
 * a failure of the form page itself. A navigation to the custom scheme is intercepted, and its
 * address id and signature go to ShippingAddressLoader. The loader's callback, onAddressLoaded,
 * passes the address and the saveAddress choice to the host. The host is taken in onAttach when
 * the context implements AddressFormListener and is held weakly, so each notification is skipped
 * when there is none. Load and fetch failures share showError.
 */
package com.mivevex.androix.purchasing;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.checkout.ShippingAddressLoader;
import app.ui.BaseScreen;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.BCWebView;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * The store's shipping address form in a web view. When the page has saved the address it
 * navigates to bc-shipping-address://established with the address id and signature, and the
 * address is then read back from the API and handed to the host.
 */
public class AddressFormFragment extends BaseScreen implements ShippingAddressLoader.ShippingAddressCallback {
    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Bundle keys. Missing booleans read as false, a missing id as 0 (no address to edit).
     */
    public static final String SEED_ADDRESS_ID = "com.mivevex.addressForm.args.seedAddressId";
    public static final String SEED_ADDRESS_SIG = "com.mivevex.addressForm.args.seedAddressSig";
    public static final String SHOW_SAVE_ADDRESS = "com.mivevex.addressForm.args.showSaveAddress";
    public static final String ALWAYS_SAVE_ADDRESS = "com.mivevex.addressForm.args.alwaysSaveAddress";
    public static final String ADDRESS_FROM_SETTINGS = "com.mivevex.addressForm.args.fromSettings";

    public interface AddressFormListener {
        void showOfflineMessage();
        void onFormLoaded(AddressFormFragment addressForm);
        void onAddressSubmitted(AddressFormFragment form, ShippingAddress address, boolean saveAddress);
    }

    /**
     * Starts empty, so listenerRef.get() returns null instead of the field itself being null when
     * the context is not a listener.
     */
    private WeakReference<AddressFormListener> listenerRef = new WeakReference<>(null);
    private BCWebView webView;
    private View progressView;
    private URL formUrl;
    private boolean alwaysSaveAddress;
    private boolean saveAddress;
    /**
     * Set by onReceivedError only for the form URL and read by onPageFinished.
     */
    private boolean loadFailed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AddressFormListener) {
            listenerRef = new WeakReference<>((AddressFormListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments reads every default: false flags, id 0 and a null
        // signature.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        alwaysSaveAddress = args.getBoolean(ALWAYS_SAVE_ADDRESS);
        String path = ShippingAddressLoader.buildAddressFormUrl(args.getLong(SEED_ADDRESS_ID), args.getString(SEED_ADDRESS_SIG),
                args.getBoolean(SHOW_SAVE_ADDRESS), args.getBoolean(ADDRESS_FROM_SETTINGS));
        // The URL is built once per fragment and reused by reload and isFormUrl.
        formUrl = API.getInstance().buildUrl(path);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchase_flow_fragment_address_form, container, false);
        webView = view.findViewById(R.id.address_webview);
        progressView = view.findViewById(R.id.progress);
        webView.setWebViewClient(new AddressFormWebViewClient());
        // Each onCreateView inflates a new web view, so the page is loaded again into it.
        reload();
        return view;
    }

    /**
     * Loads the form again; it stays hidden behind the progress view until the page has loaded.
     */
    public void reload() {
        // Before onCreateView there is no web view to load into, so a call at that point does
        // nothing.
        if (webView == null) {
            return;
        }
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        webView.loadUrl(formUrl.toString());
    }

    @Override
    public void onAddressLoaded(ShippingAddress address, Throwable error) {
        // If the fetch answers after the fragment has left its activity, the result is dropped.
        if (!isAdded()) {
            return;
        }
        // A thrown error and a null address both count as failures. The log gets the error's
        // message or "empty answer".
        if (error != null || address == null) {
            LOG.error("Could not read back the saved shipping address: ", error == null ? "empty answer" : error.getLocalizedMessage());
            showError();
            return;
        }
        AddressFormListener listener = listenerRef.get();
        if (listener != null) {
            // saveAddress holds the choice recorded when the established URL was intercepted.
            listener.onAddressSubmitted(this, address, saveAddress);
        }
    }

    /**
     * Offline, the host shows its offline panel; otherwise an alert, after which the form can be
     * used again.
     */
    private void showError() {
        AddressFormListener listener = listenerRef.get();
        // Offline, only the host is told, and the progress view is left as it is.
        if (!Platform.getNetwork().isOnline()) {
            if (listener != null) {
                listener.showOfflineMessage();
            }
            return;
        }
        // Progress is hidden before the alert, and the web view's visibility is left unchanged.
        progressView.setVisibility(View.GONE);
        new AlertDialog.Builder(requireContext(), R.style.DialogTheme)
                .setTitle(R.string.shipping_address_form_error_title)
                .setMessage(R.string.shipping_address_form_error_text)
                .setPositiveButton(R.string.dialog_string_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private boolean isFormUrl(WebResourceRequest request) {
        // This is an exact string match, so the same page with a different query counts as a
        // subresource.
        return request.getUrl().toString().equals(formUrl.toString());
    }

    private class AddressFormWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start clears an earlier failure, so reload and any new navigation begin
            // unfailed.
            loadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A failed form load keeps the form hidden.
            if (loadFailed) {
                return;
            }
            // This runs for every page that finishes without a failure, so onFormLoaded can fire
            // more than once per fragment.
            webView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            AddressFormListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFormLoaded(AddressFormFragment.this);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Every received error is logged, whichever resource it came from.
            LOG.error("Address form error: ", error.getDescription());
            // Only the form page itself failing counts; subresource errors are just logged.
            if (isFormUrl(request)) {
                // The flag is set before showError, so the onPageFinished that follows this load
                // keeps the form hidden.
                loadFailed = true;
                showError();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only in the staging environment; elsewhere the request is
            // cancelled.
            if (API.getEnvironment() == API.Environment.STAGING) {
                handler.proceed(API.getStagingUsername(), API.getStagingPassword());
            } else {
                // Outside staging the challenge is answered with no credentials.
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Any other scheme returns false and loads normally in the web view.
            if (!"bc-shipping-address".equals(uri.getScheme())) {
                return false;
            }
            if ("established".equals(uri.getAuthority())) {
                String id = uri.getQueryParameter("address_id");
                String sig = uri.getQueryParameter("sig");
                // Any save_address value asks to keep the address; settings always keeps it.
                saveAddress = alwaysSaveAddress || uri.getQueryParameter("save_address") != null;
                // The progress view covers the form while the saved address is fetched.
                progressView.setVisibility(View.VISIBLE);
                try {
                    ShippingAddressLoader.getInstance().fetchShippingAddress(Long.parseLong(id), sig, AddressFormFragment.this);
                } catch (NumberFormatException e) {
                    LOG.error("The address form reported no address id: ", id);
                    showError();
                }
            } else {
                LOG.error("Unknown result from the address form: ", uri);
                showError();
            }
            // Every custom-scheme URL, handled or not, is kept out of the web view.
            return true;
        }
    }
}
