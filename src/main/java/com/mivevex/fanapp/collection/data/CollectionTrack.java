/*
 * Holds one track of the collection together with its optional playlist slot, its album, its audio
 * URLs and its local cache progress. The full constructor normalizes a few inputs, and the shorter
 * one leaves every playlist field null. The copy constructor also carries audioNewDate and
 * trackType, which the other constructors leave unset. toTrackInfo turns the record into a
 * TrackInfo, filling the type and the artist from fallbacks, and the static helpers count tracks
 * hidden from public playlists. Two instances are equal exactly when their track IDs match, so
 * copies that differ in playlist data count as the same track.
 */
package com.mivevex.fanapp.collection.data;

import com.mivevex.fanapp.player.data.TrackInfo;

import java.util.List;
import java.util.Objects;

import util.StringUtils;

public class CollectionTrack
{
    private long trackID;
    private String title;
    private String artist;
    private long bandID;
    private String bandName;
    /**
     * Null means the track has no art; the constructor maps an ID of 0 to null as well.
     */
    private Long artID;
    private Long releaseDate;

    /**
     * Null when the track was built without playlist data, through the shorter constructor.
     */
    private Long playlistID;
    private Long playlistItemID;
    private String playlistItemNote;
    private String playlistItemNoteBgColor;
    /**
     * False marks the track as private for hasPrivateTracks and privateTrackCount.
     */
    private boolean isVisibleInPublicPlaylists;

    //Track's Album
    private Long albumID;
    private String albumTitle;
    private String albumArtist;
    /**
     * 0 when no track number was given.
     */
    private int trackNumber;

    private boolean isOrphanedTrack;

    /**
     * Must be above 0 for isDownloadable to report true.
     */
    private float duration;
    private String audioURL;
    /**
     * Filled only by copying another instance; neither public field-by-field constructor sets it.
     */
    private Long audioNewDate;
    /**
     * May be null; getHqAudioURL then falls back to audioURL.
     */
    private String hqAudioURL;
    /**
     * Only the exact value 1 counts as cached in isCached.
     */
    private float cacheState;
    private long cacheSize;
    private String about;
    private String credits;
    private String lyrics;
    private String pageURL;

    /**
     * Null until setTrackType or a copy sets it; getTrackType reads null as OWNED_TALREVIA.
     */
    private TrackInfo.TrackType trackType;

    private CollectionTrack() {}

    /**
     * A null trackNumber is stored as 0. audioNewDate and trackType stay unset here; getTrackType
     * then reports OWNED_TALREVIA.
     */
    public CollectionTrack(long trackID, String title, String artist, long bandID, String bandName, Long artID, Long releaseDate, Long playlistID, Long playlistItemID, String playlistItemNote, String playlistItemNoteBgColor, Long albumID, String albumTitle, String albumArtist, Integer trackNumber, boolean isOrphanedTrack, float duration, String audioURL, String hqAudioURL, float cacheState, long cacheSize, String about, String credits, String lyrics, String pageURL, boolean isVisibleInPublicPlaylists) {
        this.trackID = trackID;
        this.title = title;
        this.artist = artist;
        this.bandID = bandID;
        this.bandName = bandName;
        this.artID = (artID == null || artID != 0) ? artID : null; // an art ID of 0 is treated as missing
        this.releaseDate = releaseDate;
        this.playlistID = playlistID;
        this.playlistItemID = playlistItemID;
        this.playlistItemNote = playlistItemNote;
        this.playlistItemNoteBgColor = playlistItemNoteBgColor;
        this.isVisibleInPublicPlaylists = isVisibleInPublicPlaylists;
        this.albumID = albumID;
        this.albumTitle = albumTitle;
        this.albumArtist = albumArtist;
        this.trackNumber = (trackNumber != null) ? trackNumber : 0;
        this.isOrphanedTrack = isOrphanedTrack;
        this.duration = duration;
        this.audioURL= audioURL;
        this.hqAudioURL = hqAudioURL;
        this.cacheState = cacheState;
        this.cacheSize = cacheSize;
        this.about = about;
        this.credits = credits;
        this.lyrics = lyrics;
        this.pageURL = pageURL;
    }

    /**
     * Passes null for the playlist ID, item ID, note and note colour, so the track belongs to no
     * playlist.
     */
    public CollectionTrack(long trackID, String title, String artist, long bandID, String bandName, Long artID, Long releaseDate, Long albumID, String albumTitle, String albumArtist, Integer trackNumber, boolean isOrphanedTrack, float duration, String audioURL, String hqAudioURL, float cacheState, long cacheSize, String about, String credits, String lyrics, String pageURL, boolean isVisibleInPublicPlaylists) {
        this(trackID, title, artist, bandID, bandName, artID, releaseDate, null, null, null, null, albumID, albumTitle, albumArtist, trackNumber, isOrphanedTrack, duration, audioURL, hqAudioURL, cacheState, cacheSize, about, credits, lyrics, pageURL, isVisibleInPublicPlaylists);
    }

    /**
     * Copies every field, including audioNewDate and trackType. The art ID and track number are
     * not normalized again, but a source built through a constructor already holds normalized
     * values.
     */
    public CollectionTrack(CollectionTrack other) {
        this.trackID = other.trackID;
        this.title = other.title;
        this.artist = other.artist;
        this.bandID = other.bandID;
        this.bandName = other.bandName;
        this.artID = other.artID;
        this.releaseDate = other.releaseDate;
        this.playlistID = other.playlistID;
        this.playlistItemID = other.playlistItemID;
        this.playlistItemNote = other.playlistItemNote;
        this.playlistItemNoteBgColor = other.playlistItemNoteBgColor;
        this.isVisibleInPublicPlaylists = other.isVisibleInPublicPlaylists;
        this.albumID = other.albumID;
        this.albumTitle = other.albumTitle;
        this.albumArtist = other.albumArtist;
        this.trackNumber = other.trackNumber;
        this.isOrphanedTrack = other.isOrphanedTrack;
        this.duration = other.duration;
        this.audioURL= other.audioURL;
        this.audioNewDate = other.audioNewDate;
        this.hqAudioURL = other.hqAudioURL;
        this.cacheState = other.cacheState;
        this.cacheSize = other.cacheSize;
        this.about = other.about;
        this.credits = other.credits;
        this.lyrics = other.lyrics;
        this.pageURL = other.pageURL;
        this.trackType = other.trackType;
    }

    public long getID() { return this.trackID; }
    public String getTitle() { return this.title; }
    public String getArtist() { return this.artist; }
    public long getBandID() { return this.bandID; }
    public String getBandName() { return this.bandName; }
    public Long getArtID() { return this.artID; }
    public Long getReleaseDate() { return this.releaseDate; }
    public Long getPlaylistID() { return this.playlistID; }
    public Long getPlaylistItemID() { return this.playlistItemID; }
    public String getPlaylistItemNote() { return this.playlistItemNote; }
    public String getPlaylistItemNoteBgColor() { return this.playlistItemNoteBgColor; }
    public boolean isVisibleInPublicPlaylists() { return this.isVisibleInPublicPlaylists; }
    public Long getAlbumId() { return this.albumID; }
    public int getTrackNumber() { return this.trackNumber; }
    public String getAudioURL() { return this.audioURL; }
    /**
     * Returns null only when both URLs are null.
     */
    public String getHqAudioURL() { return (hqAudioURL != null) ? hqAudioURL : getAudioURL(); }
    public Long getAudioNewDate() { return this.audioNewDate;}

    public boolean isDownloadable()
    {
        // Needs some audio URL (the HQ one or its fallback) and a positive duration. For example,
        // a track with both URLs but a duration of 0 is not downloadable.
        return (getHqAudioURL() != null) && (this.duration > 0);
    }

    public float getDuration() { return this.duration; }
    public float getCacheState() { return this.cacheState; }
    public String getAbout() { return this.about; }
    public String getCredits() { return this.credits; }
    public String getLyrics() { return this.lyrics; }
    public String getPageURL() { return this.pageURL; }

    public String getAlbumTitle() { return albumTitle; }
    public String getAlbumArtist() { return albumArtist; }
    public long getCacheSize() { return cacheSize; }

    public void setCacheState(float state) { this.cacheState = state; }

    public void setPlaylistID(Long playlistID) { this.playlistID = playlistID; }
    public void setPlaylistItemID(Long playlistItemID) { this.playlistItemID = playlistItemID; }
    public void setTrackNumber(int trackNumber) { this.trackNumber = trackNumber; }

    public void setTrackType(TrackInfo.TrackType type) { trackType = type; }

    /**
     * Compares floats exactly, so a state of 0.99 is not cached.
     */
    public boolean isCached() { return cacheState == 1; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an instance of a subclass never equals a plain
        // CollectionTrack.
        if (o == null || getClass() != o.getClass()) return false;
        CollectionTrack that = (CollectionTrack) o;
        // Only the ID is compared; title, playlist fields and cache state are ignored.
        return trackID == that.trackID;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(trackID);
    }

    public boolean trackArtistMatchesAlbumArtist() {
        // A null artist is compared as "". For example, artist null with albumArtist "" matches,
        // while any artist against a null albumArtist does not.
        String trackArtist = (artist != null) ? artist : "";
        return trackArtist.equals(albumArtist);
    }

    public TrackInfo toTrackInfo(String source)
    {
        // Passes the standard audioURL, not getHqAudioURL, and takes the artist from
        // getCustomArtist and the type from getTrackType's fallback.
        return new TrackInfo(getTrackType(),
                            trackID,
                            bandID,
                            title,
                            bandName,
                            duration,
                            audioURL,
                            artID,
                            albumID,
                            albumTitle,
                            getCustomArtist(),
                            trackNumber,
                            isOrphanedTrack,
                            isVisibleInPublicPlaylists,
                            source);
    }

    private String getCustomArtist()
    {
        // Prefers the track's own artist and falls back to the album artist; the result is null
        // only when both are null.
        if(artist != null)
        {
            return artist;
        }
        else if(albumArtist != null)
        {
            return albumArtist;
        }

        return null;
    }

    public String getShareURL(CollectionBandInfo bandInfo)
    {
        // Returns null when the track's page path is empty, when bandInfo is null, or when the
        // band has no page URL.
        if(StringUtils.isEmpty(pageURL) || (bandInfo == null) || StringUtils.isEmpty(bandInfo.getPageURL()))
        {
            return null;
        }

        // Joins the band page URL and the track path with no separator added, so any slash between
        // them must already be in one of them.
        return bandInfo.getPageURL() + pageURL;
    }

    /**
     * An unset trackType reads as OWNED_TALREVIA.
     */
    public TrackInfo.TrackType getTrackType() { return (trackType != null) ? trackType : TrackInfo.TrackType.OWNED_TALREVIA; }

    /**
     * Stops at the first private track; an empty list gives false.
     */
    public static boolean hasPrivateTracks(List<CollectionTrack> tracks)
    {
        for (CollectionTrack t : tracks)
        {
            if (!t.isVisibleInPublicPlaylists())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives 0 for an empty list; the result is above 0 exactly when hasPrivateTracks would return
     * true.
     */
    public static int privateTrackCount(List<CollectionTrack> tracks)
    {
        int count = 0;
        for (CollectionTrack t : tracks)
        {
            if (!t.isVisibleInPublicPlaylists())
            {
                count++;
            }
        }

        return count;
    }
}
