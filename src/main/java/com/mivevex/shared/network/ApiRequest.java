package com.mivevex.shared.network;

import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call to the web API (a path relative to the API host) or to an absolute URL. Without a
 * body a GET sends the params in the query; setPost sends them as a JSON body instead. A body set
 * with setBody goes as JSON and leaves the params in the query. call() blocks, so run it off the
 * main thread.
 */
public abstract class ApiRequest<T> {
    public static final BCLog LOG = BCLog.httpLog;

    private final String path;
    private final Params params = new Params();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private Object body;
    private byte[] rawBody;
    private String rawContentType;
    private boolean post;
    private boolean requiresAuth;
    private boolean sensitive;
    private int responseCode = -1;

    protected ApiRequest(String path) {
        this.path = path;
    }

    protected abstract T parse(String text) throws MalformedResponseException;

    /**
     * The error body inside a parsed answer, or null when the answer is not an error.
     */
    protected EmptyResponse errorResponse(T result, String text) {
        return result instanceof EmptyResponse && ((EmptyResponse) result).isError() ? (EmptyResponse) result : null;
    }

    /**
     * With auth required, call() fails with NotLoggedInException while logged out. The login
     * token is sent whenever there is one.
     */
    public void setRequiresAuth(boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    /**
     * Keeps the params and body out of the log.
     */
    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public Params getParams() {
        return params;
    }

    /**
     * Replaces the params with a map's entries or a data object's fields.
     */
    @SuppressWarnings("unchecked")
    public void setParams(Object newParams) {
        params.clear();
        if (newParams instanceof Map) {
            addParams((Map<String, ?>) newParams);
        } else if (newParams != null) {
            for (Map.Entry<String, JsonElement> field : BCGson.getCustomGson().toJsonTree(newParams).getAsJsonObject().entrySet()) {
                params.put(field.getKey(), field.getValue());
            }
        }
    }

    public void addParams(Map<String, ?> moreParams) {
        params.putAll(moreParams);
    }

    /**
     * A map, data object or JSONObject sent as the JSON body of a POST.
     */
    public void setBody(Object body) {
        this.body = body;
        this.post = true;
    }

    public void setJsonBody(JSONObject body) {
        setBody(body);
    }

    /**
     * Bytes sent as they are, e.g. a multipart upload.
     */
    public void setBody(byte[] data, String contentType) {
        this.rawBody = data;
        this.rawContentType = contentType;
        this.post = true;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The status code of the last call, -1 before any answer.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public boolean isApiHost() {
        return !(path.startsWith("http://") || path.startsWith("https://"));
    }

    public URL getUrl() {
        String query = (body != null || rawBody != null || !post) ? buildQuery() : "";
        String url = (isApiHost() ? API.getInstance().buildUrl(path).toString() : path)
                + (query.isEmpty() ? "" : "?" + query);
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad request url " + url, e);
        }
    }

    /**
     * The bytes this request sends, or null when it sends none.
     */
    public byte[] getRequestBody() throws IOException {
        if (rawBody != null) {
            return rawBody;
        }
        Object content = body != null ? body : (post ? params : null);
        if (content == null) {
            return null;
        }
        String json = content instanceof JSONObject ? content.toString() : BCGson.getCustomGson().toJson(content);
        return json.getBytes(StandardCharsets.UTF_8);
    }

    public T call() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        boolean apiHost = isApiHost();
        String token = apiHost ? API.getAuthToken() : null;
        if (requiresAuth && token == null) {
            throw new NotLoggedInException();
        }

        long delay = NetworkManager.getInstance().getHttpDelay();
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted during the debug HTTP delay");
            }
        }

        URL url = getUrl();
        String text;
        try {
            byte[] requestBody = getRequestBody();
            if (apiHost) {
                headers.putAll(API.getInstance().getHeaders(url.toString()));
                // lets the headers listeners (request signing) add theirs
                Platform.getConfiguration().setRequestHeaders(this);
            }
            LOG.debug(this, sensitive ? "(params hidden)" : params);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (requestBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", rawBody != null ? rawContentType : "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(requestBody.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(requestBody);
                } finally {
                    out.close();
                }
            } else if (post) {
                connection.setRequestMethod("POST");
            }

            responseCode = connection.getResponseCode();
            if (apiHost) {
                Platform.getConfiguration().updateHeaders(connection.getHeaderFields());
            }
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = in == null ? "" : readAll(in);
            connection.disconnect();
        } catch (InterruptedIOException | ProtocolException e) {
            throw e;
        } catch (IOException e) {
            // Any other transport failure (refused, unknown host, reset) means the call did not
            // complete; the cause is kept.
            InterruptedIOException failed = new InterruptedIOException(e.getClass().getSimpleName() + ": " + e.getMessage() + " for " + this);
            failed.initCause(e);
            throw failed;
        }

        if (responseCode < 200 || responseCode >= 300) {
            EmptyResponse error = parseError(text);
            if (error != null && error.isError()) {
                throw new GsonErrorResponseException(this, error);
            }
            throw new ResponseCodeException(this, responseCode, null);
        }

        T result = parse(text);
        EmptyResponse error = errorResponse(result, text);
        if (error != null) {
            throw new GsonErrorResponseException(this, error);
        }
        return result;
    }

    /**
     * Reads an error body; null when the text is not one.
     */
    protected EmptyResponse parseError(String text) {
        try {
            return BCGson.getCustomGson().fromJson(text, EmptyResponse.class);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    private String buildQuery() {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(paramText(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Plain values as text; lists, maps and data objects as JSON.
     */
    private static String paramText(Object value) {
        if (value instanceof JsonPrimitive) {
            return ((JsonPrimitive) value).getAsString();
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return BCGson.getCustomGson().toJson(value);
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    public String toString() {
        return (body != null || rawBody != null || post ? "POST " : "GET ") + path;
    }
}
