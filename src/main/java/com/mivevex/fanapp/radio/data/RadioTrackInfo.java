/*
 * Holds one track within a radio episode, filled by JSON deserialization, and converts it to a
 * chapter TrackInfo for playback. Identity rests on the track ID alone through equals and
 * hashCode. trackNumber and hasBeenViewed have setters, and the owning episode uses setTrackNumber
 * to number its tracks by position.
 */
package com.mivevex.fanapp.radio.data;

import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

/**
 * The information about a particular track within a radio episode.
 */

public class RadioTrackInfo {

    private Long albumID;
    private String albumTitle;
    private String albumURL;
    private String artist;
    private long bandID;
    private long bioImageID;
    private String currency;
    private boolean hasBeenViewed = false;
    private boolean isPreorder;
    private boolean isPurchasable;
    private boolean isSetPrice;

    @SerializedName("label")
    private String labelName;

    private String locationText;
    private long[] merchIDs;
    private boolean merchSoldOut;
    private long[] packageImageIDs;
    private double price;
    private boolean requireEmail;
    /**
     * Offset of this track's start within the episode audio, returned as seconds by
     * getTimeCodeSeconds; the episode derives segment lengths from consecutive values.
     */
    private float timecode;
    private String title;
    private long trackArtID;
    private long trackID;
    /**
     * Set to the 1-based list position by the episode's numbering through setTrackNumber.
     */
    private int trackNumber;
    private String trackURL;
    private String url;

    private RadioTrackInfo() { /* for deserialization */ }

    @Override public boolean equals(Object object) {
        // Compares trackID only, so two entries for the same track with different time codes or
        // titles are equal; hashCode uses the same ID.
        return (object instanceof RadioTrackInfo) && (((RadioTrackInfo)object).getID() == this.getID());
    }

    public Long getAlbumID() {
        return albumID;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumURL() {
        return albumURL;
    }

    public String getArtist() {
        return artist;
    }

    public long getBandID() {
        return bandID;
    }

    public long getBioImageID() {
        return bioImageID;
    }

    public String getCurrency() {
        return currency;
    }

    public long getID() {
        return trackID;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getLocationText() {
        return locationText;
    }

    public long[] getMerchIDs() {
        return merchIDs;
    }

    public long[] getPackageImageIDs() {
        return packageImageIDs;
    }

    public double getPrice() {
        return price;
    }

    public float getTimeCodeSeconds() {
        return timecode;
    }

    public String getTitle() {
        return title;
    }

    public long getTrackArtID() {
        return trackArtID;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getTrackURL() {
        return trackURL;
    }

    public String getTalreviaKey() {
        // Keys by album when the album ID is present and positive, otherwise by track: albumID 17
        // gives a17, while a null or zero albumID with trackID 5 gives t5.
        if (albumID != null && albumID > 0) {
            return "a" + albumID;
        } else {
            return "t" + trackID;
        }
    }

    public String getURL() {
        return url;
    }

    public boolean hasBeenViewed() {
        return hasBeenViewed;
    }

    @Override public int hashCode() {
        return ObjectUtils.hash(RadioTrackInfo.class, new Object[]{getID()});
    }

    public boolean isMerchSoldOut() {
        return merchSoldOut;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public boolean isPurchasable() {
        return isPurchasable;
    }

    public boolean isRequireEmail() {
        return requireEmail;
    }

    public boolean isSetPrice() {
        return isSetPrice;
    }

    public void setHasBeenViewed(boolean hasBeenViewed) {
        this.hasBeenViewed = hasBeenViewed;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    /**
     * The segment length becomes the track's own duration and the stream URL is the episode-wide
     * one, while the full episode duration, this track's time code and the show ID go into the
     * Chapter metadata.
     */
    public TrackInfo toTrackInfo(long showId, String streamUrl, float duration, float segmentDuration) {
        TrackInfo trackInfo = new TrackInfo(
            TrackInfo.TrackType.RADIO,
            trackID,
            bandID,
            title,
            artist,
            segmentDuration,
            streamUrl,
            trackArtID,
            albumID,
            albumTitle,
            null,
            trackNumber,
            false,
            true,
            url);
        trackInfo.setMetadata(new TrackMetadata.Chapter(showId, duration, timecode));
        return trackInfo;
    }
}
