package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.ApiRequest;

/**
 * The server answered with a status code other than 2xx.
 */
public class ResponseCodeException extends HttpRequestException {

    private final int responseCode;

    public ResponseCodeException(ApiRequest<?> request, int responseCode, String message) {
        super("HTTP " + responseCode + (message == null ? "" : " " + message) + " for " + request);
        this.responseCode = responseCode;
    }

    /**
     * For a download of url that is no API request.
     */
    public ResponseCodeException(int responseCode, String url) {
        super("HTTP " + responseCode + " for " + url);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
