/*
 * Holds the summary of a playlist used as a collection entry. The art ids, counts, duration,
 * description, image id, creation date and privacy are kept here, while title, modification date,
 * play figures and the unheard count go to CollectionEntry.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.fanapp.collection.data.CollectionEntry;

import java.util.List;

public class PlaylistEntry extends CollectionEntry
{
    private final List<Long> artIDs;
    private final long       createDate;
    private final String     description;
    /**
     * Given by the caller rather than summed from tracks, unlike Playlist.getDuration.
     */
    private final float      duration;
    private final boolean    isPrivate;
    private final Long       userImageID;
    /**
     * Given by the caller; this class keeps no track list it could count.
     */
    private final int        trackCount;

    public PlaylistEntry(final long         id,
                         final String       title,
                         final String       description,
                         final List<Long>   artIDs,
                         final Long         userImageID,
                         final long         createDate,
                         final long         modDate,
                         final int          trackCount,
                         final float        duration,
                         final int          playCount,
                         final Long         lastPlayDate,
                         final int 		    unheardCount,
                         final boolean      isPrivate)
    {
        // Same type as Playlist.getTalreviaType, so both produce matching talrevia keys. modDate
        // goes to the base class, and createDate stays here.
        super(null, "q", id, title, null, 0, null, null, null, null, false, false, modDate, playCount, lastPlayDate, null, unheardCount);
        this.description = description;
        this.artIDs      = artIDs;
        this.userImageID = userImageID;
        this.createDate  = createDate;
        this.trackCount  = trackCount;
        this.duration    = duration;
        this.isPrivate   = isPrivate;
    }

    /**
     * Sorting by added date uses createDate, not the modDate held by the base class.
     */
    @Override
    public Long getAddedDateForSorting() { return createDate; }

    public List<Long> getArtIDs()
    {
        return artIDs;
    }

    public long getCreateDate()
    {
        return createDate;
    }

    public String getDescription()
    {
        return description;
    }

    public float getDuration()
    {
        return duration;
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    public Long getUserImageID()
    {
        return userImageID;
    }

    public boolean isPrivate()
    {
        return isPrivate;
    }
}
