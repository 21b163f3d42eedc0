/*
 * Adds nothing to EmptyResponse; stub() gives callers an instance despite the private constructor.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class PlaylistVisibilityResponse extends EmptyResponse
{
    private PlaylistVisibilityResponse() {    }

    public static PlaylistVisibilityResponse stub()
    {
        return new PlaylistVisibilityResponse();
    }
}
