package com.mivevex.fanapp.playlist.exception;

/**
 * A playlist sync could not run or failed.
 */
public class PlaylistSyncError extends Exception {

    public PlaylistSyncError(String message) {
        super(message);
    }
}
