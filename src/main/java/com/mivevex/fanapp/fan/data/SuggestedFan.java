/*
 * Holds one suggested fan as Gson maps it from JSON: image IDs, items and follows in common, and a
 * follow flag the app can change. Equality and hashing both use only the fan ID, so sets and lists
 * treat two suggestions for the same fan as one.
 */
package com.mivevex.fanapp.fan.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import util.ObjectUtils;
import util.StringUtils;

public class SuggestedFan {
	/**
	 * Reads banner_image_id or, failing that, banner_mobile_image_id; if both appear, Gson keeps
	 * the last one it reads.
	 */
	@SerializedName(value = "banner_image_id", alternate = "banner_mobile_image_id")
	private Long bannerImageID;

	private boolean bannerIsCustom;
	private List<Long> collectionImages;

	@SerializedName("fav_genre_name")
	private String favoriteGenreName;

	private int followsInCommon;
	private Long imageID;
	private boolean isMontageImage;

	private String location;
	private String name;
	private int numItemsInCommon;
	private String username;
	private boolean isFollowing = false;
	private long fanID;

	/**
	 * Used by deserialization, and field initializers still run, so isFollowing stays false when
	 * the JSON omits it.
	 */
	private SuggestedFan() { }

	public SuggestedFan(long fanID) {
		this.fanID = fanID;
	}

	public Long getBannerImageID() { return bannerImageID; }

	public List<Long> getCollectionImages() { return collectionImages; }

	/**
	 * Uses the username whenever StringUtils.isEmpty judges the name empty.
	 */
	public String getDisplayName() {
		return StringUtils.isEmpty(getName()) ? getUsername() : getName();
	}

	public long getFanID() { return fanID; }

	public String getFavoriteGenreName() { return favoriteGenreName; }

	public int getFollowsInCommon() { return followsInCommon; }

	public Long getImageID() { return imageID; }

	public String getLocation() { return location; }

	public String getName() { return name; }

	public int getNumItemsInCommon() { return numItemsInCommon; }

	public String getUsername() { return username; }

	@Override
	public boolean equals(Object other) {
		return other instanceof SuggestedFan && ((SuggestedFan)other).getFanID() == this.getFanID();
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hash(SuggestedFan.class, new Object[]{getFanID()});
	}

	public boolean isBannerCustom() { return bannerIsCustom; }

	public boolean isFollowing() { return isFollowing; }

	public boolean isMontageImage() { return isMontageImage; }

	public void setFollowing(boolean following) { this.isFollowing = following; }
}
