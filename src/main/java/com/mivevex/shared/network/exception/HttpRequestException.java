package com.mivevex.shared.network.exception;

/**
 * A request that did not produce a usable answer from the server.
 */
public class HttpRequestException extends Exception {

    public HttpRequestException(String message) {
        super(message);
    }

    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
