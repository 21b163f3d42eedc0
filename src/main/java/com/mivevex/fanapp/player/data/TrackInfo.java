package com.mivevex.fanapp.player.data;

import com.mivevex.fanapp.model.ModelController;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TrackInfo represents all the metadata necessary to play and display a track,
 * without all the extra stuff in Talrevia and other media classes.
 */
public class TrackInfo {

    /**
     * Each constant carries a fixed int that fromInt maps back by hand. Keep the two in step when
     * adding a type.
     */
    public enum TrackType {
        OWNED_TALREVIA(0),
        UNOWNED_TALREVIA(1),
        FEED(2),
        RADIO(3),
        MESSAGES(4),
        FAN_PROFILE(5),
        OWNED_PLAYLIST(6),
        UNOWNED_PLAYLIST(7);

        private final int value;

        TrackType(int typeValue) {
            value = typeValue;
        }

        /**
         * Values outside 0..7 return null, so callers must handle a missing type.
         */
        public static TrackType fromInt(int value) {
            switch (value) {
                case 0:
                    return OWNED_TALREVIA;
                case 1:
                    return UNOWNED_TALREVIA;
                case 2:
                    return FEED;
                case 3:
                    return RADIO;
                case 4:
                    return MESSAGES;
                case 5:
                    return FAN_PROFILE;
                case 6:
                    return OWNED_PLAYLIST;
                case 7:
                    return UNOWNED_PLAYLIST;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    // each track has a unique queue item ID to support uniqueness in the queue (i.e. for tracks that are added to a talrevia multiple times)
    private static final AtomicLong queueItemIDSource = new AtomicLong(0);

    private Long albumID;
    private Long bandID;
    private Long artID;
    private Integer trackNumber;

    private TrackType trackType;
    private long trackID;
    private long queueItemID;
    private String title;
    private String url;
    private String shareURL;
    private String artist;
    private String customArtist;
    private String albumTitle;
    private float duration;
    private boolean hasChapters;

    private boolean isOrphanedTrack;
    private boolean isVisibleInPublicPlaylist;

    /**
     * Leaves every field at its default and draws no ID, so queueItemID stays 0 until
     * setQueueItemID is called.
     */
    private TrackInfo() {}

    public TrackInfo(TrackType trackType, long trackID, Long bandID, String title, String artist, float duration,
            String url, Long artID, Long albumID, String albumTitle, String customArtist, Integer trackNumber,
            boolean isOrphanedTrack, boolean isVisibleInPublicPlaylist, String shareURL) {
        // Same as the full constructor, with hasChapters set to false.
        this(trackType, trackID, bandID, title, artist, duration, url, artID, albumID, albumTitle, customArtist,
                trackNumber, isOrphanedTrack, isVisibleInPublicPlaylist, false, shareURL);
    }

    public TrackInfo(TrackType trackType, long trackID, Long bandID, String title, String artist, float duration,
            String url, Long artID, Long albumID, String albumTitle, String customArtist, Integer trackNumber,
            boolean isOrphanedTrack, boolean isVisibleInPublicPlaylist, boolean hasChapters, String shareURL) {
        // Every instance built through a public constructor draws a fresh ID. getAndIncrement
        // keeps IDs distinct even when tracks are built on several threads at once.
        queueItemID = queueItemIDSource.getAndIncrement();
        this.trackType = trackType;
        this.trackID = trackID;
        this.bandID = bandID;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.url = url;
        this.artID = artID;
        this.shareURL = shareURL;
        this.albumID = albumID;
        this.albumTitle = albumTitle;
        this.trackNumber = trackNumber;
        this.customArtist = customArtist;
        this.hasChapters = hasChapters;
        this.isOrphanedTrack = isOrphanedTrack;
        this.isVisibleInPublicPlaylist = isVisibleInPublicPlaylist;
    }

    // Returns the next unused queue item ID.
    static public long getQueueItemIDSeed() {
        // This also advances the shared source, so no track built afterwards receives the returned
        // value.
        return queueItemIDSource.getAndIncrement();
    }  

    // create a radio track, used for a simple title-only abstraction
    public static TrackInfo radioTrack(TrackType trackType, long collectionID, String title, float duration) {
        // collectionID becomes the trackID, and artist, band, URL, art and album stay null. The
        // track is marked as having chapters and as visible in public playlists.
        return new TrackInfo(trackType, collectionID, null, title, null,
                duration, null, null, null, null, null, null,
                false, true, true, null);
    }


    /*
    reseedQueueItemIDs:

    Set the value from which subsequent queue item IDs are assigned.
    */
    static public void reseedQueueItemIDs(long queueItemID) {
        // IDs handed out afterwards start at exactly this value. A value at or below an ID still
        // in use lets a new track compare equal to that older one.
        queueItemIDSource.set(queueItemID);
    }


	// metadata specific to each TrackType
	private TrackMetadata metadata;

	/*
	chapterCount:

	Number of chapters in this track; only radio tracks have chapters.
	*/
    public int chapterCount() {
    	int rv = 0;

    	// A RADIO track needs TrackMetadata.Radio attached. Other metadata throws
    	// ClassCastException here, and no metadata throws NullPointerException. Every other type
    	// reports 0.
    	if (trackType == TrackType.RADIO)
    		rv = getRadioMetadata().getChapters().size();

    	return rv;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackInfo trackInfo = (TrackInfo) o;

        // Equality rests only on queueItemID. The same track queued twice gives two unequal
        // entries, while two objects sharing an ID are equal whatever their other fields hold.
        return queueItemID == trackInfo.queueItemID;
    }

    public Long getAlbumID() {
        return albumID;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public Long getArtID() {
        return artID;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtistDisplay() {
        // A non-null customArtist always wins, even when it is empty.
        return customArtist == null ? artist : customArtist;
    }

    public Long getBandID() {
        return bandID;
    }

	/*
	getChapterIndexForPosition:

	Ask the attached radio metadata which chapter the given position falls within.

	Returns an index into the radio metadata's chapter list.
	*/
	public int getChapterIndexForPosition(float position) {
		int rv = 0;

    	// Non-radio tracks throw here instead of defaulting to 0 as chapterCount does.
    	if (trackType != TrackType.RADIO)
        	throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);

    	rv = getRadioMetadata().getChapterIndexForPosition(position);

    	return rv;
	}

	/*
	getChapterMetadata:

	Return the TrackMetadata object that accounts for this ("chapter") track
	object existing.
	*/
	public TrackMetadata.Chapter getChapterMetadata() {
		// These typed getters only cast. They return null when no metadata is set and throw
		// ClassCastException when a different subclass is attached.
		return (TrackMetadata.Chapter)metadata;
	}

	/*
	getChapterTrackInfo:

	Ask the attached radio metadata for the TrackInfo of the chapter at the given
	position or index.
	*/
    public TrackInfo getChapterTrackInfo(float position) {
    	TrackInfo rv = null;

    	if (trackType != TrackType.RADIO)
        	throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);

    	rv = getRadioMetadata().getChapterTrackInfo(position);

    	return rv;
    }
    public TrackInfo getChapterTrackInfo(int chapterIndex) {
    	TrackInfo rv = null;

    	if (trackType != TrackType.RADIO)
    		throw new RuntimeException("Attempted to get chapter from non-chaptered track of type " + trackType);

    	rv = getRadioMetadata().getChapterTrackInfo(chapterIndex);

    	return rv;
    }

    public String getCustomArtist() {
        return customArtist;
    }

    public float getDuration() {
        return duration;
    }

	/*
	getFanProfileMetadata:

	Return the TrackMetadata object that accounts for this fan profile track
	audio.
	*/
	public TrackMetadata.FanProfile getFanProfileMetadata() {
		return (TrackMetadata.FanProfile)metadata;
	}

	/*
	getFeedMetadata:

	Return the TrackMetadata object that accounts for this feed audio.
	*/
	public TrackMetadata.Feed getFeedMetadata() {
		return (TrackMetadata.Feed)metadata;
	}

	/*
	getMetadata:

	Return the TrackMetadata object ancillary to this TrackInfo.
	*/
	public TrackMetadata getMetadata() {
		return metadata;
	}

	/*
	getOwnedMetadata:

	Return the TrackMetadata object that accounts for this owned item's audio.
	*/
	public TrackMetadata.Owned getOwnedMetadata() {
		return (TrackMetadata.Owned)metadata;
	}

    /*
    getPlaylistID:

    Return the ID of the playlist this track is part of, or null if the track
    isn't in a playlist.
    */
    public Long getPlaylistID() {
        // Playlist tracks must carry TrackMetadata.Playlist. Every other type yields null without
        // touching metadata.
        return isPlaylist() ? getPlaylistMetadata().getPlaylistID() : null;
    }

	/*
	getPlaylistMetadata:

	Return the TrackMetadata object that accounts for this playlist's audio.
	*/
	public TrackMetadata.Playlist getPlaylistMetadata() {
		return (TrackMetadata.Playlist)metadata;
	}

    public long getQueueItemID() { return queueItemID; }

	/*
	getRadioMetadata:

	Return the TrackMetadata object that accounts for this radio's audio.
	*/
	public TrackMetadata.Radio getRadioMetadata() {
		return (TrackMetadata.Radio)metadata;
	}

    /*
    getServerPlaylistID:

    Return the playlist ID as the server knows it.
    */
    public Long getServerPlaylistID() {
        Long playlistID = getPlaylistID();
        // Only owned playlists are translated through ModelController. Unowned playlist IDs are
        // returned as they are.
        if (playlistID != null && isOwnedPlaylist()) {
            playlistID = ModelController.getInstance().lookupPlaylistServerID(playlistID);
        }
        return playlistID;
    }

    public String getShareURL() {
        return shareURL;
    }

    public String getTitle() {
        return title;
    }

    public long getTrackID() {
        return trackID;
    }

    public Integer getTrackNumber() { return trackNumber; }

    public TrackType getTrackType() {
        return trackType;
    }

    public long getTalreviaID() {
        Long playlistID = getPlaylistID();
        // Precedence is playlist, then album, then the track itself. Example: playlist 12 gives
        // 12, no playlist but album 34 gives 34, and neither gives the trackID.
        return  playlistID != null ? playlistID : albumID != null ? albumID : trackID;
    }

    /**
     * Type letter and ID follow the same precedence, giving keys such as "q12", "a34" or "t56".
     * Playlist keys match TrackMetadata.Playlist.getTalreviaKey.
     */
    public String getTalreviaKey() { return getTalreviaType() + getTalreviaID(); }

    public String getTalreviaType() {
        return getPlaylistID() != null ? "q" : albumID != null ? "a" : "t";
    }

	/*
	getUnownedMetadata:

	Return the TrackMetadata object that accounts for this unowned item's audio.
	*/
	public TrackMetadata.Unowned getUnownedMetadata() {
		return (TrackMetadata.Unowned)metadata;
	}

    public String getUrl() {
        return url;
    }

    public boolean hasChapters() {
    	return hasChapters;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(queueItemID);
    }

    public boolean isFanProfile() {
        return trackType == TrackType.FAN_PROFILE;
    }

    public boolean isFeed() {
        return trackType == TrackType.FEED;
    }

    public boolean isMessages() {
        return trackType == TrackType.MESSAGES;
    }

    public boolean isOrphanedTrack() {
        return isOrphanedTrack;
    }

    public boolean isOwned() {
        return isOwnedPlaylist() || isOwnedTalrevia();
    }

    public boolean isOwnedPlaylist() {
        return trackType == TrackType.OWNED_PLAYLIST;
    }

    public boolean isOwnedTalrevia() {
        return trackType == TrackType.OWNED_TALREVIA;
    }

    public boolean isPlaylist() {
        return trackType == TrackType.OWNED_PLAYLIST || trackType == TrackType.UNOWNED_PLAYLIST;
    }

    public boolean isRadio() {
        return trackType == TrackType.RADIO;
    }

    public boolean isUnowned() {
        // Plain negation of isOwned, so FEED, RADIO, MESSAGES and FAN_PROFILE tracks also count as
        // unowned.
        return !isOwned();
    }

    public boolean isUnownedPlaylist() {
        return trackType == TrackType.UNOWNED_PLAYLIST;
    }

    public boolean isUnownedTalrevia() {
        return trackType == TrackType.UNOWNED_TALREVIA;
    }

    public boolean isVisibleInPublicPlaylist() {
        return isVisibleInPublicPlaylist;
    }

    // assign a metadata value to this Track
    public void setMetadata(TrackMetadata metadataToSet) {
        metadata = metadataToSet;
    }

    /**
     * Changing the ID changes equals and hashCode, so a track changed while inside a hash-based
     * collection can no longer be found there. The shared source is not advanced.
     */
    public void setQueueItemID(long id) { queueItemID = id; }

}
