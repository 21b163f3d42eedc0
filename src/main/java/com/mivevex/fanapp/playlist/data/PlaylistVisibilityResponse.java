package com.mivevex.fanapp.playlist.data;

import api.EmptyResponse;

public class PlaylistVisibilityResponse extends EmptyResponse
{
    private PlaylistVisibilityResponse() {    }

    /**
     * Only way to get an instance, since the constructor is private.
     */
    public static PlaylistVisibilityResponse stub()
    {
        return new PlaylistVisibilityResponse();
    }
}
