/*
 * Wraps a list of follower entries, and empty() gives an instance backed by a new empty list.
 */
package com.mivevex.fanapp.fan.data;

import java.util.ArrayList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class FanFollowers extends EmptyResponse {

	private List<FanFollow> followedBy;

	public FanFollowers() {}

	public FanFollowers(List<FanFollow> followedBy) {
		this.followedBy = followedBy;
	}

	public static FanFollowers empty() {
		return new FanFollowers(new ArrayList<>());
	}

	public List<FanFollow> getFollowedByFans() {
		return followedBy;
	}

	/**
	 * A null list counts as zero followers.
	 */
	public int getFollowerCount() {
		return followedBy == null ? 0 : followedBy.size();
	}
}
