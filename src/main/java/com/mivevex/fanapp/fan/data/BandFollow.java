/*
 * Holds one band in a fan's follow list, filled by deserialization through the no-argument
 * constructor, built from just an ID, or copied from a BandInfo. Equality compares only the band
 * ID, so any two entries for the same band match in list lookups and removals whatever their other
 * fields hold.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.shared.image.ImageId;

import com.mivevex.shared.network.data.EmptyResponse;

public class BandFollow extends EmptyResponse {

	private long bandID;
	private ImageId imageID;
	private String name;
	private String location;
	private long dateFollowed;
	private boolean followedByFan;

	public BandFollow() {}

	public BandFollow(long id) {
		this.bandID = id;
	}

	/**
	 * A copy made here has no follow date, so dateFollowed is zero, and it takes its follow flag
	 * from the source's isFollowing.
	 */
	public BandFollow(BandInfo src) {
		this.bandID = src.getID();
		this.imageID = src.getBioImageID();
		this.name = src.getName();
		this.location = src.getLocation();
		this.dateFollowed = 0;
		this.followedByFan = src.isFollowing();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BandFollow && ((BandFollow)o).getID() == this.getID();
	}

	public long getID() {
		return bandID;
	}

	public ImageId getImageID() { return imageID; }

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public boolean hasImage() {
		return imageID != null;
	}

	public boolean isFollowedByFan() {
		return followedByFan;
	}

	public void setFollowedByFan(boolean followedByFan) {
		this.followedByFan = followedByFan;
	}
}
