package app.core;

import android.net.Uri;

import java.util.Map;

/**
 * Builds web links: a url or bare host gets https when it has no scheme, and the params are
 * added to its query.
 */
public class UrlBuilder {
    private static final UrlBuilder INSTANCE = new UrlBuilder();

    public static UrlBuilder getInstance() {
        return INSTANCE;
    }

    public Uri buildUrl(String url, Map<String, ?> params) {
        Uri.Builder builder = Uri.parse(url.contains("://") ? url : "https://" + url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, ?> param : params.entrySet()) {
                if (param.getValue() != null) {
                    builder.appendQueryParameter(param.getKey(), param.getValue().toString());
                }
            }
        }
        return builder.build();
    }
}
