/*
 * Reads a label's roster from a JSON array into records of name, location, id and image id.
 */
package com.mivevex.androix.band.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class LabelArtist {

	private final String mName;
	private final String mLocation;
	private final long mId;
	private final long mImageId;

	/**
	 * A missing id or image_id reads as 0. The strings go through JsonUtils.getString.
	 */
	public LabelArtist(final JSONObject artist) {
		mName = JsonUtils.getString(artist, "name");
		mLocation = JsonUtils.getString(artist, "location");
		mId = artist.optLong("id");
		mImageId = artist.optLong("image_id");
	}

	public static List<LabelArtist> parseJSON(final JSONArray jartists) {
		final List<LabelArtist> artists = new ArrayList<LabelArtist>();

		// A missing array yields an empty list, which BandFull.isLabel reads as "not a label".
		if (jartists == null) {
			return artists;
		}

		for (int i = 0, length = jartists.length(); i < length; i++) {
			artists.add(new LabelArtist(jartists.optJSONObject(i)));
		}

		return artists;
	}

	public long getId() {
		return mId;
	}

	public long getImageId() {
		return mImageId;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getName() {
		return mName;
	}

}
