/*
 * Describes one video: its two URLs, its original size and aspect, and its poster image ID. copy
 * makes a field-by-field duplicate, which MessageDetails uses when it copies itself. For equals
 * and hashCode, identity is the video ID alone.
 */
package com.mivevex.fanapp.message.data;

import util.ObjectUtils;

public class VideoInfo {
  private String highURL;
  private long videoID;
  private String mobileURL;
  private double originalAspect;
  private int originalHeight;
  private int originalWidth;
  private long posterImageID;

  private VideoInfo() {}

  /**
   * Copies all seven fields into a new object; the argument must not be null, and MessageDetails
   * checks this before calling.
   */
  public static VideoInfo copy(VideoInfo videoInfo) {
    VideoInfo v = new VideoInfo();
    v.highURL = videoInfo.highURL;
    v.videoID = videoInfo.videoID;
    v.mobileURL = videoInfo.mobileURL;
    v.originalAspect = videoInfo.originalAspect;
    v.originalHeight = videoInfo.originalHeight;
    v.originalWidth = videoInfo.originalWidth;
    v.posterImageID = videoInfo.posterImageID;
    return v;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the ID is compared, so two objects with the same ID but different URLs or sizes count
    // as equal.
    return obj instanceof VideoInfo && ((VideoInfo)obj).getID() == getID();
  }

  public String getHighQualityURL() {
    return highURL;
  }

  public long getID() {
    return videoID;
  }

  public String getMobileQualityURL() {
    return mobileURL;
  }

  public double getOriginalAspect() {
    return originalAspect;
  }

  public int getOriginalHeight() {
    return originalHeight;
  }

  public int getOriginalWidth() {
    return originalWidth;
  }

  public long getPosterImageId() {
    return posterImageID;
  }

  /**
   * true selects highURL and false selects mobileURL.
   */
  public String getURL(boolean highQuality) {
    return highQuality ? getHighQualityURL() : getMobileQualityURL();
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(getClass(), getID());
  }
}
