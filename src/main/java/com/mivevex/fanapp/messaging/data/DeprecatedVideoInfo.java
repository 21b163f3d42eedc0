/*
 * Video details for a message story, built from a VideoInfo or by copying another instance, with
 * equality based on the video ID alone.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.fanapp.message.data.VideoInfo;

import util.ObjectUtils;

@Deprecated
public class DeprecatedVideoInfo
{
	private String highURL;
	private long videoID;
	private String mobileURL;
	private double originalAspect;
	private int originalHeight;
	private int originalWidth;
	private long posterImageID;

	/**
	 * Used by copy and by reflective construction; all fields start at zero or null.
	 */
	private DeprecatedVideoInfo()
	{
	}

	/**
	 * A null VideoInfo leaves every field at zero or null instead of throwing.
	 */
	public DeprecatedVideoInfo(VideoInfo videoInfo)
	{
		if (videoInfo != null)
		{
			videoID = videoInfo.getID();
			originalWidth = videoInfo.getOriginalWidth();
			originalHeight = videoInfo.getOriginalHeight();
			originalAspect = videoInfo.getOriginalAspect();
			mobileURL = videoInfo.getMobileQualityURL();
			highURL = videoInfo.getHighQualityURL();
			posterImageID = videoInfo.getPosterImageId();
		}
	}

	/**
	 * Field-by-field copy into a new instance; all fields are immutable values, so nothing else is
	 * shared.
	 */
	public static DeprecatedVideoInfo copy(DeprecatedVideoInfo item)
	{
		DeprecatedVideoInfo copy = new DeprecatedVideoInfo();
		copy.highURL = item.highURL;
		copy.videoID = item.videoID;
		copy.mobileURL = item.mobileURL;
		copy.originalAspect = item.originalAspect;
		copy.originalHeight = item.originalHeight;
		copy.originalWidth = item.originalWidth;
		copy.posterImageID = item.posterImageID;
		return copy;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two infos with the same video ID are equal even if their URLs or sizes differ.
		return obj instanceof DeprecatedVideoInfo && ((DeprecatedVideoInfo) obj).getID() == this.getID();
	}

	public String getHighQualityURL()
	{
		return highURL;
	}

	public long getID()
	{
		return videoID;
	}

	public String getMobileQualityURL()
	{
		return mobileURL;
	}

	public double getOriginalAspect()
	{
		return originalAspect;
	}

	public int getOriginalHeight()
	{
		return originalHeight;
	}

	public int getOriginalWidth()
	{
		return originalWidth;
	}

	public long getPosterImageId()
	{
		return posterImageID;
	}

	/**
	 * Chooses between the two stored URLs; either can be null when the source supplied none.
	 */
	public String getURL(boolean highQuality)
	{
		return highQuality ? getHighQualityURL() : getMobileQualityURL();
	}

	@Override
	public int hashCode()
	{
		// Hashes the class together with the ID, which stays consistent with equals because equal
		// objects share both.
		return ObjectUtils.hash(getClass(), getID());
	}
}
