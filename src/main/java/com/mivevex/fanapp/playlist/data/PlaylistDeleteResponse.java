/*
 * Adds nothing to EmptyResponse, and its constructor is private.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class PlaylistDeleteResponse extends EmptyResponse {
    private PlaylistDeleteResponse() {}
}
