/*
 * Holds one track's catalogue, pricing and streaming data as read from JSON through Gson, and
 * turns it into a TrackInfo for the player. Most fields have only getters and are filled by
 * deserialization. A few setters let callers patch the album, art, artist, lyrics, stat name and
 * type fields afterwards. Identity rests on the track ID alone, and the track type falls back to
 * UNOWNED_TALREVIA while the transient override is unset.
 */
package com.mivevex.fanapp.talrevia.data;

import com.mivevex.fanapp.player.data.TrackInfo;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;

public class UnownedTalreviaTrack {
  private Long albumID;
  private String albumTitle;
  private String title;
  private long bandID;
  private String bandName;
  private Long artID;
  private long trackID;
  /**
   * Gson reads this field from the JSON key track_num rather than the field name.
   */
  @SerializedName("track_num")
  private int trackNumber;
  /**
   * Gson fills the label name from the JSON key label.
   */
  @SerializedName("label")
  private String labelName;
  private Long labelID;
  private long[] merchIDs;
  private String statName;
  private float duration;
  private String lyrics;
  private boolean hasLyrics;
  private String customArtist;
  private double price;
  private String currency;
  private boolean isSetPrice;
  private boolean merchSoldOut;
  private boolean isPurchasable;
  private boolean isStreamable;

  private StreamingUrls streamingURL;

  /**
   * Transient, so it is left out of serialization; when null, the track type reads as
   * UNOWNED_TALREVIA.
   */
  private transient TrackInfo.TrackType trackType;


  /**
   * After this, getStreamingURL returns null, so a later toTrackInfo builds a TrackInfo with no
   * stream URL.
   */
  public void clearStreamingURL() {
    streamingURL = null;
  }

  /**
   * Only the track ID counts, so two copies with different prices, lyrics or URLs compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof UnownedTalreviaTrack &&
        ((UnownedTalreviaTrack)obj).getID() == getID();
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

  public long getBandID() {
    return bandID;
  }

  public String getBandName() {
    return bandName;
  }

  public String getCurrency() {
    return currency;
  }

  public String getCustomArtist() {
    return customArtist;
  }

  public float getDuration() {
    return duration;
  }

  public long getID() {
    return trackID;
  }

  public String getLyrics() {
    return lyrics;
  }

  public long[] getMerchIDs() {
    return merchIDs;
  }

  public double getPrice() {
    return price;
  }

  public String getStatName() {
    return statName;
  }

  /**
   * A missing StreamingUrls object yields null instead of an exception.
   */
  public String getStreamingURL() {
    return streamingURL != null ? streamingURL.getUrl(false) : null;
  }

  public String getTitle() {
    return title;
  }

  public int getTrackNumber() {
    return trackNumber;
  }

  public TrackInfo.TrackType getTrackType() {
    return trackType != null ? trackType : TrackInfo.TrackType.UNOWNED_TALREVIA;
  }

  public boolean hasLyrics() {
    return hasLyrics;
  }

  /**
   * Hashes the class with the ID, so objects that are equal by track ID land in the same bucket.
   */
  @Override
  public int hashCode() {
    return ObjectUtils.hash(getClass(), getID());
  }

  public boolean isMerchSoldOut() {
    return merchSoldOut;
  }

  public boolean isPurchasable() {
    return isPurchasable;
  }

  public boolean isSetPrice() {
    return isSetPrice;
  }

  public boolean isStreamable() {
    return isStreamable;
  }

  public void setAlbumID(Long albumID) {
    this.albumID = albumID;
  }

  public void setAlbumTitle(String albumTitle) {
    this.albumTitle = albumTitle;
  }

  public void setArtID(Long artID) {
    this.artID = artID;
  }

  public void setCustomArtist(String customArtist) {
    this.customArtist = customArtist;
  }

  public void setLyrics(String lyrics) {
    this.lyrics = lyrics;
  }

  public void setStatName(String statName) {
    this.statName = statName;
  }

  public void setTrackType(TrackInfo.TrackType trackType) {
    this.trackType = trackType;
  }

  /**
   * Uses the same UNOWNED_TALREVIA default as getTrackType; the referrer is passed through
   * unchanged.
   */
  public TrackInfo toTrackInfo(String referrer) {
    // The URL goes through getStreamingURL, so a cleared or absent stream becomes null here.
    return new TrackInfo(
        trackType != null ? trackType : TrackInfo.TrackType.UNOWNED_TALREVIA,
        trackID,
        bandID,
        title,
        bandName,
        duration,
        getStreamingURL(),
        artID,
        albumID,
        albumTitle,
        customArtist,
        trackNumber,
        false,
        true,
        referrer);
  }

  /**
   * No public constructor exists, so instances come from deserialization rather than from new.
   */
  private UnownedTalreviaTrack() {
  }
}
