/*
 * Parses a band's releases from JSON into immutable records and keeps only purchasable entries.
 * The item type is cut to one character, a missing art id is stored as null, and the release date
 * is converted by Utils.parseDate. Items without their own band id inherit the id of the band
 * being parsed.
 */
package com.mivevex.androix.band.model;

import com.mivevex.androix.shared.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class DiscographyItem {

	private final String mItemType;
	private final long mItemId;
	private final long mBandId;
	private final String mTitle;
	private final String mArtist;
	private final Long mArtId;
	private final long mReleaseDate;
	private final boolean mIsPurchasable;

	/**
	 * Private, so instances come only from parseJSON.
	 */
	private DiscographyItem(final String itemType, final long itemId, final long bandId, final String title, final String artist, final Long art_id, final long releaseDate,
			final boolean isPurchasable) {
		// Keeps only the first character, so "album" becomes "a". A non-null type needs at least
		// one character for substring(0, 1).
		mItemType = itemType == null ? null : itemType.substring(0, 1);
		mItemId = itemId;
		mBandId = bandId;
		mTitle = title;
		mArtist = artist;
		mArtId = art_id;
		mReleaseDate = releaseDate;
		mIsPurchasable = isPurchasable;
	}

	public static DiscographyItem parseJSON(final JSONObject jitem, final long defaultBandId) {
		final String itemType = jitem.optString("item_type");
		final long itemId = jitem.optLong("item_id");
		// A missing or null band_id takes the id of the band whose discography is being parsed.
		final long bandId = jitem.isNull("band_id") ? defaultBandId : jitem.optLong("band_id");
		final String bandName = jitem.isNull("band_name") ? null : jitem.optString("band_name");
		final String title = jitem.optString("title");
		// Falls back to band_name, which may itself be null, leaving the artist null.
		final String artist = jitem.isNull("artist_name") ? bandName : jitem.optString("artist_name");
		final Long artId = jitem.optLong("art_id", -1);
		final long releaseDate = Utils.parseDate(jitem.optString("release_date"));
		final boolean isPurchasable = JsonUtils.getBoolean(jitem, "is_purchasable");

		// The -1 default from optLong marks a missing art id and is stored as null.
		final Long art_id = artId == -1 ? null : artId;

		return new DiscographyItem(itemType, itemId, bandId, title, artist, art_id, releaseDate, isPurchasable);
	}

	public static List<DiscographyItem> parseJSON(final JSONArray jdiscography, final long defaultBandId) {
		final List<DiscographyItem> discography = new ArrayList<DiscographyItem>();

		if (jdiscography == null) {
			return discography;
		}

		// Non-purchasable items are parsed, then dropped. For example, three entries with one
		// marked not purchasable give a list of two.
		for (int i = 0; i < jdiscography.length(); i++) {
			final DiscographyItem item = parseJSON(jdiscography.optJSONObject(i), defaultBandId);
			if (item.isPurchasable()) {
				discography.add(item);
			}
		}

		return discography;
	}

	public Long getArtId() {
		return mArtId;
	}

	public String getArtist() {
		return mArtist;
	}

	public long getBandId() {
		return mBandId;
	}

	public long getItemId() {
		return mItemId;
	}

	public String getItemType() {
		return mItemType;
	}

	public long getReleaseDate() {
		return mReleaseDate;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isPurchasable() {
		return mIsPurchasable;
	}

}
