/*
 * Holds one fan in a follow list, filled by deserialization, built from an ID, or copied from a
 * FanBio. Equality compares only the fan ID.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.shared.image.ImageId;

import com.mivevex.shared.network.data.EmptyResponse;

public class FanFollow extends EmptyResponse {

	private long fanID;
	private String name;
	private String username;
	private ImageId imageID;
	private String location;
	private long dateFollowed;
	private boolean followedByFan;

	public FanFollow() {}

	public FanFollow(long fanID) {
		this.fanID = fanID;
	}

	/**
	 * Reads FanBio through its getters, so a montage profile gives a null imageID here; the follow
	 * date starts at zero and the flag comes from isFollowing.
	 */
	public FanFollow(FanBio src) {
		this.fanID = src.getID();
		this.name = src.getName();
		this.username = src.getUsername();
		this.imageID = src.getImageID();
		this.location = src.getLocation();
		this.dateFollowed = 0;
		this.followedByFan = src.isFollowing();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FanFollow && ((FanFollow) o).getID() == this.getID();
	}

	public long getDateFollowed() {
		return dateFollowed;
	}

	/**
	 * Returns the name with no fallback to the username, unlike FanBio.getDisplayName, so it may
	 * be null or blank.
	 */
	public String getDisplayName() {
		return this.name;
	}

	public long getID() {
		return fanID;
	}

	public ImageId getImageID() {
		return imageID;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public boolean isFollowedByFan() {
		return followedByFan;
	}

	public void setFollowedByFan(boolean followedByFan) {
		this.followedByFan = followedByFan;
	}
}
