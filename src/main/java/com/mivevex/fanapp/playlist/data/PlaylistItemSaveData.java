/*
 * Describes one entry of a playlist save request; unlike PlaylistItemData it has no playlist id or
 * index, so an entry's order comes from its place in PlaylistSaveData's list.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.shared.network.data.EmptyResponse;

public class PlaylistItemSaveData extends EmptyResponse
{
    /**
     * Null for items added locally, since addTracks and addMissingTracks clear the item id.
     */
    private Long    id;
    private long    itemID;
    /**
     * Defaults to TYPE_TRACK when built by the private constructor.
     */
    private String  itemType = TYPE_TRACK;
    private String  itemNote;
    private String  itemNoteBgColor;

    private PlaylistItemSaveData()
    {
    }

    public PlaylistItemSaveData(final Long    id,
                                final long    itemID,
                                final String  itemType,
                                final String  itemNote,
                                final String  itemNoteBgColor)
    {
        this.id                = id;
        this.itemID            = itemID;
        this.itemType          = itemType;
        this.itemNote          = itemNote;
        this.itemNoteBgColor   = itemNoteBgColor;
    }

    public Long getID()
    {
        return id;
    }

    public long getItemID()
    {
        return itemID;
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

    public static String TYPE_TRACK = "t";
}
