package com.mivevex.androix.support.exception;

import org.json.JSONObject;

/**
 * Exception class for errors in parsing json to a {@link com.mivevex.androix.support.model.Banner}.
 */
public class BannerParseException extends RuntimeException {

    /**
     * The message is the whole rejected JSON, so logs show the offending banner.
     */
    public BannerParseException(JSONObject json) {
        super(json.toString());
    }

}
