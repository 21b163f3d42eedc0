package com.mivevex.androix.purchasing;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.API;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.checkout.CardFormLoader;

/**
 * What a web view does with the store's form pages, for tests: Robolectric's web views run no
 * pages, so a test fetches or posts a page itself and hands the page's answer (a link in one of
 * the app's schemes) to the web view's client.
 */
public final class WebForms {
    private WebForms() {}

    /** The first web view under the view, or null. */
    public static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page at the url, fetched with these headers. */
    public static String get(URL url, Map<String, String> headers) throws Exception {
        return FanTestSession.offMain(() -> {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            headers.forEach(connection::setRequestProperty);
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        });
    }

    /** Posts a page's form as the web view would; returns where the answer sends the web view. */
    public static String post(URL url, Map<String, String> fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return FanTestSession.offMain(() -> {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            return connection.getHeaderField("Location");
        });
    }

    /**
     * Saves a card for the logged-in fan as an earlier checkout did: the card page's token, stored
     * through the app's card API.
     */
    public static void saveCard(String fullName, String country) throws Exception {
        String token = Uri.parse(post(API.getInstance().buildUrl("/page/spreedly_cc_form/1/card"), Map.of(
                "full_name", fullName, "number", "4111 1111 1111 1111", "month", "12",
                "year", String.valueOf(Year.now().getValue() + 2), "cvv", "123", "billing_country", country)))
                .getQueryParameter("payment_method_token");
        StoreCardResponse[] stored = new StoreCardResponse[1];
        CardFormLoader.getInstance().storeCard(token, fullName, (response, error) -> stored[0] = response);
        if (!FanTestSession.idleUntil(() -> stored[0] != null, 10000)) {
            throw new AssertionError("the card was not stored");
        }
    }

    /**
     * Saves a default shipping address for the logged-in fan on the address form page (opened as
     * the fan, as from settings); returns the page's answer.
     */
    public static String saveAddress(Map<String, String> fields) throws Exception {
        URL form = API.getInstance().buildUrl("/page/shipping_address/1/mobile_app_address_form?show_save_address=false&context=settings");
        Matcher session = Pattern.compile("name=\"session\" value=\"([^\"]+)\"")
                .matcher(get(form, API.getInstance().getHeaders(form.toString())));
        if (!session.find()) {
            throw new AssertionError("no form session");
        }
        Map<String, String> all = new java.util.HashMap<>(fields);
        all.put("session", session.group(1));
        all.put("context", "settings");
        return post(form, all);
    }

    /** The web view's request for a link a page sent it to. */
    public static WebResourceRequest request(String link) {
        Uri uri = Uri.parse(link);
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "POST";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
