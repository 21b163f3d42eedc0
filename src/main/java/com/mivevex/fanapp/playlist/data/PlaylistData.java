/*
 * Carries one remote playlist in the shape Gson reads and writes, with image_id, new_date and
 * items naming the JSON keys of three fields. An instance is either built by
 * Playlist.toPlaylistData from a local playlist or filled in by deserialization through the
 * no-argument constructor.
 */
package com.mivevex.fanapp.playlist.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * PlaylistData - model data for individual remote playlists.
 */
public class PlaylistData extends EmptyResponse
{
    private long                        id;
    private String                      title;
    private String                      description;
    @SerializedName("image_id")
    private Long                 		userImageID;
    @SerializedName("new_date")
    private long                 		createDate;
    private long                 		modDate;
    @SerializedName("items")
    private List<PlaylistItemData> items;
    private boolean	     		        isPrivate;
    private String		                url;
    /**
     * Neither token nor fanID is set by the nine-argument constructor, so on a PlaylistData built
     * from a Playlist they stay null and 0.
     */
    private String                      token;
    /**
     * The owning fan's id.
     */
    private long                        fanID;

    /**
     * Holds the same text as PlaylistItemData.TYPE_TRACK.
     */
    public static String TRACK = "t";

    public PlaylistData() {}

    /**
     * Stores the items list as passed; Playlist.toPlaylistData passes its local id, so on that
     * path id is the local id rather than the server id.
     */
    public PlaylistData(final long                        id,
                        final String                      title,
                        final String                      description,
                        final Long                        userImageID,
                        final long                        createDate,
                        final long                        modDate,
                        final List<PlaylistItemData> items,
                        final boolean                     isPrivate,
                        final String                      url)
    {
        this.id           = id;
        this.title        = title;
        this.description  = description;
        this.userImageID  = userImageID;
        this.createDate   = createDate;
        this.modDate      = modDate;
        this.items        = items;
        this.isPrivate    = isPrivate;
        this.url          = url;
    }

    public long getCreateDate()
    {
        return createDate;
    }

    public String getDescription()
    {
        return description;
    }

    public long getID()
    {
        return id;
    }

    public boolean getIsPrivate()
    {
        return isPrivate;
    }

    public List<PlaylistItemData> getItems()
    {
        return items;
    }

    /**
     * Boxes the primitive modDate, so this never returns null.
     */
    public Long getModDate()
    {
        return modDate;
    }

    public long getFanID()
    {
        return fanID;
    }

    public String getTitle()
    {
        return title;
    }

    public String getToken()
    {
        return token;
    }

    public String getURL()
    {
        return url;
    }

    public Long getUserImageID()
    {
        return userImageID;
    }
}
