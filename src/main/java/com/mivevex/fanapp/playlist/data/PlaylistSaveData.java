/*
 * Carries the body of a playlist save, built by Playlist.toPlaylistSaveData from the server id,
 * title, description, image id and hash, privacy flag and items.
 */
package com.mivevex.fanapp.playlist.data;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * PlaylistSaveData - server data for save operations on remote playlists.
 */
public class PlaylistSaveData extends EmptyResponse
{
    /**
     * Nullable, and null for a playlist made by Playlist.empty(), which has no server id.
     */
    private Long                              id;
    private String                            title;
    private String                            description;
    private Long                              imageID;
    /**
     * Comes from Playlist.setUserImageID; a Playlist given an image only through its constructor
     * has a null hash.
     */
    private String                            imageHash;
    private boolean  	                      isPrivate;
    /**
     * Items carry no index, so their list order is the playlist's track order.
     */
    private List<PlaylistItemSaveData>        items;

    public PlaylistSaveData() {}

    /**
     * The first argument is stored as id and is the server playlist id, not Playlist's local id.
     */
    public PlaylistSaveData(final Long                              playlistID,
                            final String                            title,
                            final String                            description,
                            final Long                              imageID,
                            final String                            imageHash,
                            final boolean                            isPrivate,
                            final List<PlaylistItemSaveData>        items)
    {
        this.id            = playlistID;
        this.title         = title;
        this.description   = description;
        this.imageID       = imageID;
        this.imageHash     = imageHash;
        this.isPrivate     = isPrivate;
        this.items         = items;
    }

    public String getDescription()
    {
        return description;
    }

    public Long getID()
    {
        return id;
    }

    public List<PlaylistItemSaveData> getItems()
    {
        return items;
    }

    public String getTitle()
    {
        return title;
    }

    public String getUserImageHash()
    {
        return imageHash;
    }

    public Long getUserImageID()
    {
        return imageID;
    }

    public boolean isPrivate()
    {
        return isPrivate;
    }
}
