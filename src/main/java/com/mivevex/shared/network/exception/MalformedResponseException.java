package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.ApiRequest;

/**
 * The answer could not be read as the response the request expects.
 */
public class MalformedResponseException extends HttpRequestException {

    public MalformedResponseException(ApiRequest<?> request, String message) {
        super(message + " for " + request);
    }

    public MalformedResponseException(ApiRequest<?> request, String message, Throwable cause) {
        super(message + " for " + request, cause);
    }
}
