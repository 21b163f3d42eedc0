/*
 * Holds an editable local playlist as a list of CollectionTrack copies plus its metadata, and
 * converts it to the transfer shapes PlaylistData and PlaylistSaveData. The track edits
 * (addTracks, addMissingTracks, moveTrack, removeTrack) change the single tracks list in place.
 * Both converters read that list in its current order, so edits must come before conversion to be
 * included. Duplicate checks and addMissingTracks test membership through a HashSet, so they
 * depend on CollectionTrack's equals and hashCode. The local id starts at 0 for a new playlist and
 * is later assigned through setID.
 */
package com.mivevex.fanapp.playlist.data;

import com.mivevex.fanapp.collection.data.CollectionOrderable;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Playlist implements CollectionOrderable
{
    /**
     * Classifies how many of a batch of incoming tracks are already in a playlist; checkDuplicates
     * explains how each value is chosen.
     */
    public enum DuplicateCheckResult { SINGLE, PARTIAL, MULTIPLE };

    public static final int        MAXIMUM_TRACK_COUNT = 500;

    /**
     * Local id; 0 marks a playlist not yet given one, which is the value setID expects to find
     * before overwriting without a warning.
     */
    private long                   id;
    /**
     * Separate nullable id, sent as the playlist id by toPlaylistSaveData; empty() leaves it null.
     */
    private final Long             playlist_id;
    private String                 title;
    private String                 description;
    private Long                   userImageID;
    private String                 userImageHash;
    private final long             createDate;
    private final long             modDate;
    /**
     * Stored exactly as passed to the constructor and returned as-is by getTracks, so caller and
     * playlist share one list; the add, move and remove methods need it to be mutable.
     */
    private final List<CollectionTrack> tracks;
    private final int              playCount;
    private final Long             lastPlayDate;
    private final boolean 		   isPrivate;
    private final String           url;
    /**
     * The owning fan's id, set on a playlist fetched by its server id; 0 when not known.
     */
    private long                   fanID;

    /**
     * Returns null when nothing is duplicated, MULTIPLE when more than one incoming track is
     * duplicated and all of them are, SINGLE when the only incoming track is a duplicate, and
     * PARTIAL otherwise. With 3 incoming tracks, 3 duplicates give MULTIPLE, 2 or 1 give PARTIAL,
     * and 0 gives null.
     */
    public static DuplicateCheckResult checkDuplicates(Playlist playlist, List<CollectionTrack> newTracks)
    {
        int dupeCount = countDuplicates(playlist, newTracks);

        // 0, 1, N, some
        if (dupeCount == 0)
        {
            return null;
        }

        if (dupeCount > 1)
        {
            if (dupeCount == newTracks.size())
            {
                return DuplicateCheckResult.MULTIPLE;
            }

            return DuplicateCheckResult.PARTIAL;
        }

        // Exactly one duplicate reaches this point; it is SINGLE only if it was the sole incoming
        // track, so 1 duplicate out of 4 gives PARTIAL.
        if (newTracks.size() == 1)
        {
            return DuplicateCheckResult.SINGLE;
        }

        return DuplicateCheckResult.PARTIAL;
    }

    /**
     * Counts incoming entries found in the playlist, one per occurrence, so a track listed twice
     * in newTracks and present in the playlist adds 2; a null or empty playlist or input gives 0.
     */
    private static int countDuplicates(Playlist playlist, List<CollectionTrack> newTracks)
    {
        int numDupes = 0;

        // Empty playlist ==> no dupes.
        if (playlist == null || playlist.getTracks().isEmpty())
        {
            return numDupes;
        }

        // No incoming tracks ==> no dupes.
        if (newTracks == null || newTracks.isEmpty())
        {
            return numDupes;
        }

		// A hash set gives constant-time lookups instead of scanning the track list once per
		// incoming track.
		Set<CollectionTrack> existing = new HashSet<>(playlist.getTracks());

        // Check for dupes.
        for (CollectionTrack track : newTracks)
        {
            if (existing.contains(track))
            {
                numDupes++;
            }
        }

        return numDupes;
    }

	public Playlist(final long              id,
                    final Long 	            playlist_id,
                    final String            title,
                    final String            description,
                    final Long              userImageID,
                    final long              createDate,
                    final long              modDate,
                    final List<CollectionTrack>  tracks,
                    final int               playCount,
                    final Long              lastPlayDate,
                    final boolean           isPrivate,
                    final String            url)
    {
        this.id            = id;
        this.playlist_id   = playlist_id;
        this.title         = title;
        this.description   = description;
        this.userImageID   = userImageID;
        this.createDate    = createDate;
        this.modDate       = modDate;
        this.tracks        = tracks;
        this.playCount     = playCount;
        this.lastPlayDate  = lastPlayDate;
        this.isPrivate     = isPrivate;
        this.url           = url;
    }

    /**
     * Builds an unsaved private playlist with local id 0, no server id, no tracks, and both dates
     * set to the current time.
     */
    public static Playlist empty()
    {
        // Dates are whole seconds rounded to nearest: 1,234,567 ms becomes 1234.567 s, which
        // rounds to 1235.
        final long           now   = Math.round(System.currentTimeMillis() / 1000.0);
        final String         title = ModelController.getInstance().nextMixPlaylistTitle();
        final List<CollectionTrack> songs = new ArrayList<>();
        // Private by default.
        final Playlist       empty = new Playlist(0, null, title, null, null, now, now, songs, 0, null, true, null);

        return empty;
    }

    /**
     * Adds any tracks from @param tracks that aren't already in this playlist.
     * @param tracks
     */
    public void addMissingTracks(final List<CollectionTrack> tracks)
    {
        // Snapshot of the current tracks, taken once before the loop; tracks queued during this
        // call are not checked against it.
        Set<CollectionTrack> existingTracks = new HashSet<>(this.tracks);
        List<CollectionTrack> tracksToAdd = new ArrayList<>();

        for (CollectionTrack trackToAdd : tracks)
        {
            if (!existingTracks.contains(trackToAdd))
            {
                // Adds a new CollectionTrack made from the input, with its item id cleared and its
                // playlist id set to this playlist's local id; the setters act on the new object,
                // so the caller's track is left untouched.
                trackToAdd = new CollectionTrack(trackToAdd);
                trackToAdd.setPlaylistItemID(null);
                trackToAdd.setPlaylistID(this.getID());
                tracksToAdd.add(trackToAdd);
            }
        }

        if (!tracksToAdd.isEmpty())
        {
            this.tracks.addAll(tracksToAdd);
        }
    }

    /**
     * Appends a new CollectionTrack for every input, duplicates included, with the same item id
     * clearing and playlist id assignment as addMissingTracks.
     */
    public void addTracks(final List<CollectionTrack> tracks)
    {
        for (CollectionTrack t : tracks)
        {
            t = new CollectionTrack(t);
            t.setPlaylistItemID(null);
            t.setPlaylistID(this.getID());

            this.tracks.add(t);
        }
    }

    /**
     * PlaylistEntry passes the same value to its base class, and getTalreviaKey prefixes the id
     * with it.
     */
    @Override
    public String getTalreviaType()
    {
        return "q";
    }

    @Override
    public long getID()
    {
        return id;
    }

    public long getLocalID()
    {
        return this.getID();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public String getArtist()
    {
        return null;
    }

    /**
     * Sums each track's duration; an empty list gives 0.
     */
    public float getDuration()
    {
        float duration = 0;
        for (CollectionTrack track: tracks)
        {
            duration += track.getDuration();
        }
        return duration;
    }

    @Override
    public int getPlayCount()
    {
        return playCount;
    }

    public Long getPlaylistID()
    {
        return playlist_id;
    }

    public long getCreateDate()
    {
        return createDate;
    }

    @Override
    public Long getModDate()
    {
        return modDate;
    }

    @Override
    public Long getLastPlayDate()
    {
        return lastPlayDate;
    }

    /**
     * Sorting by added date uses the creation date, as PlaylistEntry also does.
     */
    @Override
    public Long getAddedDateForSorting() { return createDate; }

    /**
     * Returns each non-null art id once, in the order it first appears; a null track list gives an
     * empty list.
     */
    public List<Long> getTrackArtIDs()
    {
        final List<Long> trackArtIDs = new ArrayList<>();

        if (tracks == null)
        {
            return trackArtIDs;
        }

        final Set<Long> seen = new HashSet<>();

        for (final CollectionTrack pt: tracks)
        {
            final Long id = pt.getArtID();

            if ((id != null) && !seen.contains(id))
            {
                seen.add(id);
                trackArtIDs.add(id);
            }
        }

        return trackArtIDs;
    }

    /**
     * Linear scan that returns the first track with a matching id, or null if none matches.
     */
    public CollectionTrack getTrackByID(final long id)
    {
        for (final CollectionTrack t: tracks)
        {
            if (t.getID() == id)
            {
                return t;
            }
        }

        return null;
    }

    /**
     * Ids are gathered through a HashSet, so repeats collapse and the returned order need not
     * follow the playlist order.
     */
    public ArrayList<Long> getTrackIDs()
    {
        if (tracks == null)
        {
            return new ArrayList<>();
        }

        final Set<Long> results = new HashSet<>();

        for (final CollectionTrack t: tracks)
        {
            results.add(t.getID());
        }

        return new ArrayList<>(results);
    }

    public List<CollectionTrack> getTracks()
    {
        return tracks;
    }

    /**
     * Type string followed by the local id; id 42 gives "q42".
     */
    public String getTalreviaKey()
    {
        return getTalreviaType() + id;
    }

    public Long getUserImageID()
    {
        return userImageID;
    }

    public String getUserImageHash()
    {
        return userImageHash;
    }

    public String getDescription()
    {
        return description;
    }

    public long getFanID()
    {
        return fanID;
    }

    public boolean hasPrivateTracks()
    {
        return CollectionTrack.hasPrivateTracks(tracks);
    }

    /**
     * Returns true at the first downloadable track; a null or empty list gives false.
     */
    public boolean isDownloadable()
    {
        if (tracks == null)
        {
            return false;
        }

        for (final CollectionTrack track: tracks)
        {
            if (track.isDownloadable())
            {
                return true;
            }
        }

        return false;
    }

    public boolean isEmpty()
    {
        return (tracks == null) || tracks.isEmpty();
    }

    public boolean isPrivate()
    {
        return this.isPrivate;
    }

    public boolean isPublic()
    {
        return !isPrivate;
    }

    /**
     * Moves the given track in this playlist to the given index.
     *
     * @param track The track to be moved.
     * @param newIdx The index that track should have after moving.
     */
    public void moveTrack(final CollectionTrack track, final int newIdx)
    {
        // Tracks are matched by playlist item id, so a track without one, as left by addTracks and
        // addMissingTracks, causes no change.
        if (isEmpty() || (track.getPlaylistItemID() == null))
        {
            return;
        }

        // Find location of track in current playlist and remove it.
        for (int i = 0; i < tracks.size(); ++i)
        {
            CollectionTrack t = tracks.get(i);

            if (Objects.equals(track.getPlaylistItemID(), t.getPlaylistItemID()))
            {
                tracks.remove(i);
                break;
            }
        }

        // Now add track at the new index.
        tracks.add(newIdx, track);

        // Renumbers every track 1-based from its position: moving the third of four tracks to
        // index 0 gives numbers 1 to 4 in the new order.
        for (int i = 0; i < tracks.size(); ++i)
        {
            CollectionTrack t = tracks.get(i);
            t.setTrackNumber(i + 1);
        }
    }

    /**
     * Returns the zero-based position of the removed track, or -1 if the list is empty or no track
     * has that item id; a null itemID matches a track whose item id is null.
     */
    public int removeTrack(final Long itemID)
    {
        // Check for current list.
        if (isEmpty())
        {
            return -1;
        }

        int removePos = -1;

        // Search this list for the item to be removed.
        for (int i = 0; i < tracks.size(); ++i)
        {
            if (Objects.equals(tracks.get(i).getPlaylistItemID(), itemID))
            {
                tracks.remove(i);
                removePos = i;
                break;
            }
        }

        // Item not found in current list so stop now.
        if (removePos == -1)
        {
            return removePos;
        }

        // Renumber all tracks after the removed position.
        for (int i = removePos; i < tracks.size(); ++i)
        {
            // Decrements instead of recomputing, so numbers stay consecutive only if they were
            // consecutive before: removing index 1 from 1,2,3,4 turns the remaining 3,4 into 2,3.
            CollectionTrack track = tracks.get(i);
            track.setTrackNumber(track.getTrackNumber() - 1);
        }

        return removePos;
    }

    public void setDescription(final String desc)
    {
        description = desc;
    }

    public void setFanID(final long fanID)
    {
        this.fanID = fanID;
    }

    /**
     * Logs a warning when replacing a non-zero id, but applies the new id in either case.
     */
    public void setID(final long newID)
    {
        if (id != 0)
        {
            BCLog.dataLog.warn("unexpectedly setting id of playlist with non-zero id", id, "to new id", newID);
        }

        this.id = newID;
    }

    public void setTitle(final String newTitle)
    {
        title = newTitle;
    }

    /**
     * Sets id and hash in one call; the constructor sets only the id, so the hash stays null until
     * this runs.
     */
    public void setUserImageID(final Long id, final String hash)
    {
        userImageID   = id;
        userImageHash = hash;
    }

    public String getURL()
    {
        return url;
    }

    /**
     * Maps tracks in list order to items with zero-based itemIndex values, unlike the 1-based
     * track numbers that moveTrack writes, and passes the local id as the playlist id.
     */
    public PlaylistData toPlaylistData()
    {
        final List<PlaylistItemData> items = new ArrayList<>(tracks.size());

        int i = 0;
        for (CollectionTrack track : tracks)
        {
            items.add(new PlaylistItemData(track.getPlaylistItemID(),
                                           track.getPlaylistID(),
                                           track.getID(),
                                           PlaylistItemData.TYPE_TRACK,
                                           i,
                                           track.getPlaylistItemNote(),
                                           track.getPlaylistItemNoteBgColor()));
            i++;
        }

        return new PlaylistData(getID(),
                                getTitle(),
                                getDescription(),
                                getUserImageID(),
                                getCreateDate(),
                                getModDate(),
                                items,
                                isPrivate(),
                                getURL());
    }

    /**
     * Unlike toPlaylistData, this sends the server id from getPlaylistID and the image hash, and
     * gives items no index, so their order is the list order.
     */
    public PlaylistSaveData toPlaylistSaveData()
    {
        final List<PlaylistItemSaveData> items = new ArrayList<>(tracks.size());

        for (CollectionTrack track : tracks)
        {
            items.add(new PlaylistItemSaveData(track.getPlaylistItemID(),
                                               track.getID(),
                                               PlaylistItemData.TYPE_TRACK,
                                               track.getPlaylistItemNote(),
                                               track.getPlaylistItemNoteBgColor()));
        }

        return new PlaylistSaveData(getPlaylistID(),
                                    getTitle(),
                                    getDescription(),
                                    getUserImageID(),
                                    getUserImageHash(),
                                    isPrivate(),
                                    items);
    }
}
