/*
 * Carries a batch of changed playlists, the ids of deleted ones, and a sync time read from the
 * sync_date key.
 */
package com.mivevex.fanapp.playlist.data;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class PlaylistInfoResponse extends EmptyResponse
{
    /**
     * Starts as empty lists, so a response without these keys gives empty lists rather than null.
     */
    private List<PlaylistData> mItems = new LinkedList<>();
    private List<Long>         mDeletions = new LinkedList<>();

    @SerializedName("sync_date")
    private long               mSyncDateSeconds;

    private PlaylistInfoResponse() {}

    public List<Long> getDeletions()
    {
        return mDeletions;
    }

    public List<PlaylistData> getItems()
    {
        return mItems;
    }

    public long getSyncDate()
    {
        return mSyncDateSeconds;
    }
}
