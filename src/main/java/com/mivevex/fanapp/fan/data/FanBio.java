/*
 * Holds a fan's profile as received from the network: identity, images, text fields, collection
 * and follow counts, and whether the fan is followed. Most methods return a field as it is. A few
 * derive a value: they choose a display name, hide the avatar when the image is a montage, sum the
 * follow counts and test whether optional text is present. The follow flag is the only field with
 * a setter.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.shared.image.ImageId;

import com.mivevex.shared.network.data.EmptyResponse;

import util.StringUtils;

public class FanBio extends EmptyResponse {

	private long id;
	private ImageId imageID;
	private ImageId headerImageID;
	private ImageId bannerImageID;
	private int headerImageAlign;
	private boolean headerImageIsCustom;
	private boolean isMontageImage;
	private String name;
	private String username;
	private String location;
	private String bio;
	private int collectionSize;
	private int wishlistSize;
	private boolean wishlistPrivate;
	private int followersCount;
	private int followingCount;
	private int followingGenresCount;
	private int itemsInCommon;
	private boolean isFollowing;
	private int favGenreID;
	private String favGenreName;
	private String websiteUrl;

	public ImageId getBannerImageID() {
		return this.bannerImageID;
	}

	public String getBio() {
		return bio;
	}

	public int getCollectionSize() {
		return collectionSize;
	}

	/**
	 * Falls back to the username when the name is null, empty or only whitespace, so a name of "
	 * " gives the username, which may itself be null.
	 */
	public String getDisplayName() {
		if (name == null || name.trim().isEmpty()) {
			return username;
		}

		return name;
	}

	public int getFavGenreID() {
		return favGenreID;
	}

	public String getFavGenreName() {
		return favGenreName;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	/**
	 * Adds the two counts, so a following count of 12 and 3 followed genres gives 15.
	 */
	public int getFollowingDisplayCount() {
		return getFollowingCount() + getFollowingGenresCount();
	}

	public int getFollowingGenresCount() {
		return followingGenresCount;
	}

	public int getHeaderImageAlign() {
		return headerImageAlign;
	}

	public ImageId getHeaderImageID() {
		return headerImageID;
	}

	public long getID() {
		return id;
	}

	/**
	 * A montage image yields null, so callers treat the fan as having no single avatar even when
	 * imageID is set.
	 */
	public ImageId getImageID() {
		if (isMontageImage) {
			return null;
		}

		return imageID;
	}

	public int getItemsInCommon() {
		return itemsInCommon;
	}

	public String getLocation() { return this.location; }

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public int getWishlistSize() {
		return wishlistSize;
	}

	public boolean hasBio() {
		return ! StringUtils.isEmpty(bio);
	}

	public boolean hasLocation() {
		return ! StringUtils.isEmpty(location);
	}

	public boolean hasWebsite() {
		return ! StringUtils.isEmpty(websiteUrl);
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public boolean isHeaderImageCustom() { return headerImageIsCustom; }

	public boolean isWishlistPrivate() {
		return wishlistPrivate;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}
}
