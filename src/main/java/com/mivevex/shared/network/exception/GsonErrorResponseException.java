package com.mivevex.shared.network.exception;

import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.data.EmptyResponse;

/**
 * The server answered with an error body ("error": true) instead of the expected response.
 */
public class GsonErrorResponseException extends ResponseCodeException {

    private final EmptyResponse errorResponse;

    public GsonErrorResponseException(ApiRequest<?> request, EmptyResponse errorResponse) {
        super(request, request.getResponseCode(), errorResponse.getErrorMessage());
        this.errorResponse = errorResponse;
    }

    /**
     * The server's own message, which screens show and the checkout maps to its error types.
     */
    @Override
    public String getLocalizedMessage() {
        return errorResponse.getErrorMessage() != null ? errorResponse.getErrorMessage() : super.getLocalizedMessage();
    }

    public EmptyResponse getErrorResponse() {
        return errorResponse;
    }

    /**
     * The server's error message, e.g. "no band".
     */
    public String getError() {
        return errorResponse.getErrorMessage();
    }

    /**
     * The server's machine-readable error code, e.g. "nameEmpty".
     */
    public String getErrorCode() {
        return errorResponse.getErrorCode();
    }
}
