package com.mivevex.androix.purchasing;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.checkout.CardFormLoader;
import services.AppServices;
import app.ui.BaseActivity;
import app.ui.BaseScreen;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.BCWebView;
import com.mivevex.shared.checkout.CheckoutClientException;
import com.mivevex.shared.checkout.data.Buyer;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.net.URL;

import util.StringUtils;

public class CreditCardFragment extends BaseScreen {
    public static final BCLog LOG = BCLog.uiLog;
    public BCWebView webView;
    /**
     * Set in onAttach only if the host implements CreditCardListener; the notify methods skip the
     * call when the host is gone.
     */
    public WeakReference<CreditCardListener> listenerRef;
    public WebViewClient webViewClient;

    public View progressView;
    public View formView;

    public interface CreditCardListener {
        void onCardStored(CreditCard creditCard, Buyer buyer, boolean onFile);
        void onFormLoaded(CreditCardFragment fragment);
        void onCancelled();
    }

    public boolean online = true;

    /**
     * Cleared at every page start and set by errors on the form URL or an unknown token result;
     * onPageFinished checks it so a failed load keeps the web view hidden.
     */
    public boolean loadFailed = false;
    /**
     * Stays null when the fragment has no arguments; loadForm calls toString on it, so arguments
     * must be supplied.
     */
    public URL formUrl = null;
    public Buyer buyer = null;
    /**
     * Single instance passed to CardFormLoader.storeCard each time a card is stored.
     */
    public StoreCardCallback storeCardCallback = new StoreCardCallback();
    /**
     * Sent to the URL builder; the other flag changes whether a card is stored.
     */
    public boolean showSaveCard;
    /**
     * When true, every submitted card is stored, whether or not the page sent save_card.
     */
    public boolean alwaysStoreCard;
    /**
     * Token from the most recent successful form result; the card and the store request are both
     * built from it.
     */
    public String paymentToken;

    public static String SHOW_SAVE_CARD_KEY = "com.mivevex.creditCardForm.args.showSaveCard";
    public static String ALWAYS_STORE_CARD_KEY = "com.mivevex.creditCardForm.args.alwaysStoreCard";
    public static String FROM_SETTINGS_KEY = "com.mivevex.creditCardForm.args.fromSettings";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CreditCardListener) {
            listenerRef = new WeakReference<>((CreditCardListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false for a missing key, so every flag defaults to false.
            showSaveCard = bundle.getBoolean(SHOW_SAVE_CARD_KEY);
            alwaysStoreCard = bundle.getBoolean(ALWAYS_STORE_CARD_KEY);
            boolean fromSettings = bundle.getBoolean(FROM_SETTINGS_KEY);

            // The path depends on both flags and is resolved into a full URL by API.
            String path = CardFormLoader.buildCardFormUrl(showSaveCard, fromSettings);
            formUrl = API.getInstance().buildUrl(path);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.purchase_flow_fragment_credit_card, container, false);

        formView = view;

        webView = view.findViewById(R.id.credit_card_webview);
        progressView = view.findViewById(R.id.progress);

        AppServices.getViewUtils().setupActionBarById((BaseActivity) getActivity(), R.layout.action_bar_text, R.string.credit_card_form_activity_title);

        // The client keeps its own reference to the spinner, which it hides when the page
        // finishes.
        webViewClient = new CardFormWebViewClient(progressView);
        webView.setWebViewClient(webViewClient);
        // The page reaches this object as bcAppInterface; only the annotated postMessage is
        // visible to JavaScript.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface  // very important or your JavaScript is completely ignored without error!
            public void postMessage(final String message) {
                // Bridge methods are called on a WebView background thread, so the view changes
                // are posted to the UI thread; getActivity must still be attached here.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only the submitting event is handled; any other message is ignored.
                        if (message.equals("formEvent-submitting")) {
                            // A touch listener that returns true consumes every touch, freezing
                            // the form while the submission runs; the error dialog's OK button and
                            // onPageFinished remove it.
                            getWebView(CreditCardFragment.this).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent motionEvent) {
                                    return true;
                                }
                            });
                            getProgressView(CreditCardFragment.this).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }, "bcAppInterface");

        // Starts the load as soon as the view exists; the client reveals the form when the page
        // finishes.
        loadForm();

        return view;
    }

    public final void showGenericError() {
        showError(null);
    }

    public final void showError(Throwable e) {
        // When offline, no dialog is shown; the host is told the form was cancelled instead.
        if (!Platform.getNetwork().isOnline()) {
            notifyCancelled();
            return;
        }

        String message = getString(R.string.credit_card_form_fragment_error_text);
        if (e != null && e.getLocalizedMessage() != null) {
            // The exception's message is treated as an error code; if fromErrorCode returns null,
            // the generic text from 495 stays.
            final Throwable parsed = CheckoutClientException.fromErrorCode(e.getLocalizedMessage());
            if (parsed != null) {
                message = parsed.getLocalizedMessage();
            }
        }

        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
            .setTitle(R.string.credit_card_form_fragment_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_string_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Reverses the submission lock: hides the spinner, calls the page's
                    // enableSubmit function and removes the touch blocker, so the user can try
                    // again.
                    dialogInterface.dismiss();
                    getProgressView(CreditCardFragment.this).setVisibility(View.GONE);
                    getWebView(CreditCardFragment.this).evaluateJavascript("enableSubmit();", null);
                    getWebView(CreditCardFragment.this).setOnTouchListener(null);
                }
            }).show();
    }

    public void loadForm() {
        // The web view stays hidden behind the spinner until onPageFinished shows it.
        webView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);

        webView.loadUrl(formUrl.toString());
    }

    public final void notifyCardReady(CreditCard card, Buyer buyer, boolean stored) {
        CreditCardListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCardStored(card, buyer, stored);
        }
    }

    public final void notifyFormLoaded() {
        CreditCardListener listener = listenerRef.get();
        if (listener != null) {
            listener.onFormLoaded(this);
        }
    }

    public final void notifyCancelled() {
        CreditCardListener listener = listenerRef.get();
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public class StoreCardCallback implements CardFormLoader.CardStoreCallback {

        @Override
        public void onCardStored(StoreCardResponse response, Throwable throwable) {
            // The store result can arrive after the fragment is detached; returning early avoids
            // dialogs and listener calls on a detached fragment.
            if (!CreditCardFragment.this.isAdded()) {
                return;
            }

            // There are three outcomes: an error shows the parsed error dialog, a card is reported
            // as stored with the buyer saved earlier, and an empty response gets the generic
            // error.
            if (throwable != null) {
                getLog().error("Unable to store credit card info: ", throwable.getLocalizedMessage());
                reportError(CreditCardFragment.this, throwable);
            }
            else if (response != null && response.getCard() != null) {
                // remaining work (if any) from successful storeCard is identical to success from webviewclient

                notifyCardReady(response.getCard(), getBuyer(CreditCardFragment.this), true);
            }
            else {
                getLog().error("Error, store credit card result was empty");
                showFallbackError(CreditCardFragment.this);
            }
        }
    }

    public class CardFormWebViewClient extends WebViewClient {
        public final View progressView;

        public CardFormWebViewClient(View progressView) {
            this.progressView = progressView;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            getLog().debug("onPageFinished, url is: " + url);

            // A failed load also fires onPageFinished; this check keeps the form hidden, leaving
            // the error dialog in place.
            if (! isLoadFailed(CreditCardFragment.this)) {
                getWebView(CreditCardFragment.this).setOnTouchListener(null);
                getWebView(CreditCardFragment.this).setVisibility(View.VISIBLE);

                progressView.setVisibility(View.GONE);

                forwardFormLoaded(CreditCardFragment.this);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page start records the network state and clears the failure flag set for
            // the previous load.
            setOnline(CreditCardFragment.this, Platform.getNetwork().isOnline());
            setLoadFailed(CreditCardFragment.this, false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            CreditCardFragment.getLog().error(error, "Credit card form error: ", error.getDescription());
            try {
                // Only errors for the form page itself fail the load; errors on subresources are
                // only logged. Any exception from converting the URL is swallowed, so no dialog is
                // shown.
                if (request.getUrl().toString().equals(getFormUrl(CreditCardFragment.this).toURI().toString())) {
                    setLoadFailed(CreditCardFragment.this, true);
                    showFallbackError(CreditCardFragment.this);
                }
            }
            catch (Exception e) {
                // issue getting URL, just eat it
            }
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
            super.onReceivedHttpError(view, request, errorResponse);
            getLog().error("Credit card form HTTP error, url: ", request.getUrl().toString(),
                ", status code: ", errorResponse.getStatusCode(),
                ", reason: ", errorResponse.getReasonPhrase());
            try {
                // Responses with status 401 never mark the form as failed, whatever their URL.
                if (errorResponse.getStatusCode() != 401 && request.getUrl().toString().equals(getFormUrl(CreditCardFragment.this).toURI().toString())) {
                    setLoadFailed(CreditCardFragment.this, true);
                    showFallbackError(CreditCardFragment.this);
                }
            }
            catch (Exception e) {
                // issue getting URL, just eat it
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            getLog().debug(uri);
            final boolean result;

            // A URL without a path is left for the WebView to load normally.
            if (uri.getPath() == null) {
                result = false;
            }
            else if (uri.toString().startsWith("bc-card-token://")) {
                // A missing authority becomes an empty string and goes to the error branch; only
                // "established" counts as success.
                final String authority = uri.getAuthority() != null ? uri.getAuthority() : "";
                if (authority.equals("established")) {
                    getLog().debug(authority);
                    setPaymentToken(CreditCardFragment.this, uri.getQueryParameter("payment_method_token"));

                    final String ccFullName = uri.getQueryParameter("full_name");
                    final String saveCard = uri.getQueryParameter("save_card");
                    final String last4 = uri.getQueryParameter("last4");
                    final String brand = uri.getQueryParameter("brand");
                    final String brandSlug = uri.getQueryParameter("brand_slug");
                    final String ccCountry = uri.getQueryParameter("billing_country");
                    final String month = uri.getQueryParameter("month");
                    // An empty or absent month becomes 0; for example, month=07 parses to 7. The
                    // year works the same way as a long.
                    final short expMonth = StringUtils.isEmpty(month) ? 0 : Short.parseShort(month);
                    final String year = uri.getQueryParameter("year");
                    final long expYear = StringUtils.isEmpty(year) ? 0 : Long.parseLong(year);
                    // Reads as false when the parameter is absent.
                    final boolean expired = uri.getBooleanQueryParameter("expired", false);

                    final CreditCard card = new CreditCard(getPaymentToken(CreditCardFragment.this), last4, brand, brandSlug, ccCountry,
                            expMonth, expYear, expired);

                    // Only the cardholder's full name is known here; the other buyer fields are
                    // empty strings.
                    Buyer buyerInfo = new Buyer("", "", ccFullName, "");
                    // Storing depends on save_card being present at all, so any value, even an
                    // empty one, triggers it.
                    if ((isAlwaysStoreCard(CreditCardFragment.this) || saveCard != null)) {
                        // Saved so StoreCardCallback can pass this buyer along once the store
                        // succeeds.
                        setBuyer(CreditCardFragment.this, buyerInfo);
                        CardFormLoader.getInstance().storeCard(getPaymentToken(CreditCardFragment.this), ccFullName,
                                getStoreCardCallback(CreditCardFragment.this));
                    }
                    else {
                        // Not stored, so the card built above goes to the listener at once with
                        // stored set to false.
                        forwardCardReady(CreditCardFragment.this, card, buyerInfo, false);
                    }
                }
                else {
                    // Any other authority is treated as a form failure and shows the generic error
                    // dialog.
                    getLog().error("Unknown internal error detected within credit card web form.");
                    setLoadFailed(CreditCardFragment.this, true);
                    showFallbackError(CreditCardFragment.this);
                }
                result = true;
            }
            else {
                result = false;
            }
            return result;
        }
    }

    /**
     * The static helpers below only read or write the given fragment's fields; the setters return
     * the value they assigned.
     */
    public static BCLog getLog() {
        return LOG;
    }

    public static void forwardFormLoaded(CreditCardFragment fragment) {
        fragment.notifyFormLoaded();
    }

    public static boolean setLoadFailed(CreditCardFragment fragment, boolean value) {
        return fragment.loadFailed = value;
    }

    public static boolean isLoadFailed(CreditCardFragment fragment) {
        return fragment.loadFailed;
    }

    public static boolean setOnline(CreditCardFragment fragment, boolean value) {
        return fragment.online = value;
    }

    public static View getProgressView(CreditCardFragment fragment) {
        return fragment.progressView;
    }

    public static BCWebView getWebView(CreditCardFragment fragment) {
        return fragment.webView;
    }

    public static void forwardCardReady(CreditCardFragment fragment,
            CreditCard card, Buyer buyer, boolean stored) {
        fragment.notifyCardReady(card, buyer, stored);
    }

    public static Buyer getBuyer(CreditCardFragment fragment) {
        return fragment.buyer;
    }

    public static Buyer setBuyer(CreditCardFragment fragment, Buyer buyerInfo) {
        return fragment.buyer = buyerInfo;
    }

    public static void showFallbackError(CreditCardFragment fragment) {
        fragment.showGenericError();
    }

    public static URL getFormUrl(CreditCardFragment fragment) {
        return fragment.formUrl;
    }

    public static StoreCardCallback getStoreCardCallback(CreditCardFragment fragment) {
        return fragment.storeCardCallback;
    }

    public static boolean isAlwaysStoreCard(CreditCardFragment fragment) {
        return fragment.alwaysStoreCard;
    }

    public static String setPaymentToken(CreditCardFragment fragment, String paymentToken) {
        return fragment.paymentToken = paymentToken;
    }

    public static String getPaymentToken(CreditCardFragment fragment) {
        return fragment.paymentToken;
    }

    /**
     * Routes errors to showError, which parses the message into an error code.
     */
    public static void reportError(CreditCardFragment fragment, Throwable e) {
        fragment.showError(e);
    }
}
