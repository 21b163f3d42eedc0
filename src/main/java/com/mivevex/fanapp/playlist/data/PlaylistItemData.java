/*
 * Describes one entry of a playlist as carried in PlaylistData, with its position stated
 * explicitly by itemIndex rather than implied by list order.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class PlaylistItemData extends EmptyResponse
{
    /**
     * Nullable item id copied from the track by Playlist.toPlaylistData; tracks added through
     * addTracks or addMissingTracks have it cleared.
     */
    private Long    id;
    private Long    playlistID;
    private long    itemID;
    /**
     * Defaults to TYPE_TRACK, which is the value for instances made by the private constructor
     * unless deserialization overwrites it.
     */
    private String  itemType = TYPE_TRACK;
    /**
     * Zero-based position from the counter in Playlist.toPlaylistData; getItemIndex widens it to
     * long.
     */
    private int     itemIndex;
    private String  itemNote;
    private String  itemNoteBgColor;

    private PlaylistItemData()
    {
    }

    public PlaylistItemData(final Long    id,
                            final Long    playlistID,
                            final long    itemID,
                            final String  itemType,
                            final int     itemIndex,
                            final String  itemNote,
                            final String  itemNoteBgColor)
    {
        this.id              = id;
        this.playlistID      = playlistID;
        this.itemID          = itemID;
        this.itemType        = itemType;
        this.itemIndex       = itemIndex;
        this.itemNote        = itemNote;
        this.itemNoteBgColor = itemNoteBgColor;
    }

    public Long getID()
    {
        return id;
    }

    public long getItemID()
    {
        return itemID;
    }

    public long getItemIndex()
    {
        return itemIndex;
    }

    public String getItemType()
    {
        return itemType;
    }

    public String getNote()
    {
        return itemNote;
    }

    public String getNoteBgColor()
    {
        return itemNoteBgColor;
    }

    public Long getPlaylistID()
    {
        return playlistID;
    }

    public static String TYPE_TRACK = "t";
}
