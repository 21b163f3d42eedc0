package com.mivevex.fanapp.collection.exception;

/**
 * A collection sync failed; the cause says why (an IOException when the network failed).
 */
public class CollectionSyncError extends Exception {

    public CollectionSyncError(String message, Throwable cause) {
        super(message, cause);
    }
}
