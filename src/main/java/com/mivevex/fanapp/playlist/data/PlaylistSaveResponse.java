package com.mivevex.fanapp.playlist.data;

/**
 * PlaylistSaveResponse - server data for save operations on playlists.
 */
public class PlaylistSaveResponse extends PlaylistData
{
    private PlaylistSaveResponse() {}
}
