/*
 * Holds the bands and fans a fan follows. The getters replace a null list with a new empty one, so
 * getFollowCount and isEmpty never see null.
 */
package com.mivevex.fanapp.fan.data;

import java.util.ArrayList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class FanFollows extends EmptyResponse {

	private List<BandFollow> followingBands;
	private List<FanFollow> followingFans;

	public FanFollows() {}

	public FanFollows(List<BandFollow> followingBands, List<FanFollow> followingFans) {
		this.followingBands = followingBands;
		this.followingFans = followingFans;
	}

	public static FanFollows empty() {
		return new FanFollows(new ArrayList<>(), new ArrayList<>());
	}

	public int getFollowCount() {
		return getFollowingFans().size() + getFollowingBands().size();
	}

	/**
	 * The list returned for null is a fresh one that is not stored in the field, so items added to
	 * it are lost.
	 */
	public List<BandFollow> getFollowingBands() {
		if (followingBands == null) {
			return new ArrayList<>();
		}

		return followingBands;
	}

	public List<FanFollow> getFollowingFans() {
		if (followingFans == null) {
			return new ArrayList<>();
		}

		return followingFans;
	}

	public boolean isEmpty() {
		return getFollowingFans().size() == 0 && getFollowingBands().size() == 0;
	}
}
