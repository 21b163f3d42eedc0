package com.mivevex.shared.network.exception;

/**
 * A call that needs the user's login was made while logged out.
 */
public class NotLoggedInException extends HttpRequestException {

    public NotLoggedInException() {
        super("not logged in");
    }
}
