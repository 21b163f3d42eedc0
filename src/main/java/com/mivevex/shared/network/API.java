package com.mivevex.shared.network;

import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import download.AudioDownload;

import platform.PreferenceStore;

/**
 * The web API's address and the requests made to it. The server setting (environment, webapp,
 * staging login, dev subdomain) is kept in the platform preferences, so it lasts across
 * restarts. PROD and STAGING are reached over https; DEV over http, at the dev subdomain under
 * the dev domain, or at the subdomain text itself when it already names a host (it holds a dot
 * or a port, e.g. "127.0.0.1:8080").
 */
public class API {

    public enum Environment {
        PROD,
        STAGING,
        DEV
    }

    /**
     * Webapps the admin screen offers; a chosen one is put in front of the environment's host.
     */
    public static final String[] prodWebapps = {"web1", "web2", "web3"};
    public static final String[] stagingWebapps = {"web1", "web2", "web3"};

    public static final String PROD_DOMAIN = "music.example";
    public static final String DEV_DOMAIN = "devsite.example";
    public static final String STAGING_HOST = "staging." + DEV_DOMAIN;

    private static final String KEY_ENVIRONMENT = "com.mivevex.API.environment";
    private static final String KEY_PROD_WEBAPP = "com.mivevex.API.prod_webapp";
    private static final String KEY_STAGING_WEBAPP = "com.mivevex.API.staging_webapp";
    private static final String KEY_STAGING_USERNAME = "com.mivevex.API.staging_username";
    private static final String KEY_STAGING_PASSWORD = "com.mivevex.API.staging_password";
    private static final String KEY_DEV_SUBDOMAIN = "com.mivevex.API.dev_subdomain";
    private static final String KEY_ENV_KEY = "com.mivevex.API.env_key";
    private static final String KEY_CLIENT_ID = "com.mivevex.API.client_id";

    private static API instance;

    private final UploadModule uploads = new UploadModule();

    private API() {
        // Staging sits behind HTTP auth; answer its challenges with the stored credentials.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                String username = getStagingUsername();
                String password = getStagingPassword();
                if (getEnvironment() == Environment.STAGING && username != null && password != null
                        && getInstance().getHost().equalsIgnoreCase(getRequestingHost())) {
                    return new PasswordAuthentication(username, password.toCharArray());
                }
                return null;
            }
        });
    }

    public static synchronized API getInstance() {
        if (instance == null) {
            instance = new API();
        }
        return instance;
    }

    private static PreferenceStore prefs() {
        return Platform.getPreferences();
    }

    public static Environment getEnvironment() {
        String name = prefs().getString(KEY_ENVIRONMENT);
        return name == null ? Environment.PROD : Environment.valueOf(name);
    }

    public static String getProdWebapp() {
        return prefs().getString(KEY_PROD_WEBAPP);
    }

    /**
     * Switches to PROD; null picks the default webapp.
     */
    public static void setProdWebapp(String webapp) {
        prefs().putString(KEY_PROD_WEBAPP, webapp);
        prefs().putString(KEY_ENVIRONMENT, Environment.PROD.name());
    }

    public static String getStagingWebapp() {
        return prefs().getString(KEY_STAGING_WEBAPP);
    }

    /**
     * Switches to STAGING with its HTTP auth login; a null webapp picks the default one.
     */
    public static void setStagingCredentials(String username, String password, String webapp) {
        prefs().putString(KEY_STAGING_USERNAME, username);
        prefs().putSecureString(KEY_STAGING_PASSWORD, password);
        prefs().putString(KEY_STAGING_WEBAPP, webapp);
        prefs().putString(KEY_ENVIRONMENT, Environment.STAGING.name());
    }

    public static String getStagingUsername() {
        return prefs().getString(KEY_STAGING_USERNAME);
    }

    public static String getStagingPassword() {
        return prefs().getSecureString(KEY_STAGING_PASSWORD);
    }

    public static String getDevSubdomain() {
        return prefs().getString(KEY_DEV_SUBDOMAIN);
    }

    /**
     * Switches to DEV at the given subdomain, or at the host it names ("127.0.0.1:8080").
     */
    public static void setDevSubdomain(String subdomain) {
        prefs().putString(KEY_DEV_SUBDOMAIN, subdomain);
        prefs().putString(KEY_ENVIRONMENT, Environment.DEV.name());
    }

    public static String getStagingServer() {
        return hostFor(Environment.STAGING);
    }

    public static String getDevServer() {
        return hostFor(Environment.DEV);
    }

    /**
     * The dev subdomain in DEV, the API host otherwise.
     */
    public static String getHostName() {
        return getEnvironment() == Environment.DEV ? getDevSubdomain() : getInstance().getHost();
    }

    /**
     * A key sent with every API request while set; null or empty clears it.
     */
    public static void setEnvKey(String key) {
        prefs().putString(KEY_ENV_KEY, key == null || key.isEmpty() ? null : key);
    }

    /**
     * This install's id, made once and kept.
     */
    public static synchronized String getClientId() {
        String clientId = prefs().getString(KEY_CLIENT_ID);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs().putString(KEY_CLIENT_ID, clientId);
        }
        return clientId;
    }

    /**
     * The logged-in user's token, null while logged out.
     */
    public static String getAuthToken() {
        return Login.getInstance().getAccessToken();
    }

    public static String encodeCookieValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hostFor(Environment environment) {
        switch (environment) {
            case DEV: {
                String subdomain = getDevSubdomain();
                if (subdomain == null || subdomain.isEmpty()) {
                    return DEV_DOMAIN;
                }
                return subdomain.contains(".") || subdomain.contains(":") ? subdomain : subdomain + "." + DEV_DOMAIN;
            }
            case STAGING: {
                String webapp = getStagingWebapp();
                return webapp == null ? STAGING_HOST : webapp + "." + STAGING_HOST;
            }
            default: {
                String webapp = getProdWebapp();
                return webapp == null ? PROD_DOMAIN : webapp + "." + PROD_DOMAIN;
            }
        }
    }

    /**
     * Host, with its port if it has one, of the current environment.
     */
    public String getHost() {
        return hostFor(getEnvironment());
    }

    /**
     * The full address of a path on the API host; the leading slash is optional.
     */
    public URL buildUrl(String path) {
        String scheme = getEnvironment() == Environment.DEV ? "http" : "https";
        String url = scheme + "://" + getHost() + (path.startsWith("/") ? "" : "/") + path;
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad API url " + url, e);
        }
    }

    /**
     * The headers an API request (or a web page of the API host) carries: the login token and
     * the env key while set. A url on another host gets none.
     */
    public Map<String, String> getHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        if (!url.contains("://" + getHost() + "/") && !url.endsWith("://" + getHost())) {
            return headers;
        }
        String token = getAuthToken();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        String envKey = prefs().getString(KEY_ENV_KEY);
        if (envKey != null) {
            headers.put("X-Env-Key", envKey);
        }
        return headers;
    }

    public <T> GsonRequest<T> createRequest(String path, TypeToken<T> type) {
        return new GsonRequest<>(path, type);
    }

    /**
     * A download of the audio at url into file; call() runs it.
     */
    public AudioDownload downloadAudio(URL url, File file) {
        return new AudioDownload(url, file);
    }

    /**
     * The uploader of files to the upload host, which the server info sets up.
     */
    public UploadModule getUploadModule() {
        return uploads;
    }
}
