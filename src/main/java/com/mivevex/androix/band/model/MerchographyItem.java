/*
 * Parses a band's merch entries from JSON. Id, title and image ids go to the PackageDetailsLite
 * constructor, and this class adds band, type, bundled-download, artist, stock and subscriber
 * fields. filter reorders a list so in-stock items come first, and the display helpers build a
 * combined title and pick the first image.
 */
package com.mivevex.androix.band.model;

import com.mivevex.androix.talrevia.model.PackageDetailsLite;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class MerchographyItem extends PackageDetailsLite {

	private final long mBandId;
	private final long mTypeId;
	private final String mTypeName;
	private final String mDownloadType;
	private final long mDownloadId;
	private final String mDownloadTitle;
	private final String mArtistName;
	private final boolean mInStock;
	private final boolean mIsSubscriberOnly;

	public MerchographyItem(final JSONObject merchItem) {
		// Image ids come from a static helper because the super call must come first. "arts" must
		// be present, since getImageIds calls length on it.
		super(merchItem.optLong("id"), JsonUtils.getString(merchItem, "title"), getImageIds(merchItem.optJSONArray("arts")));

		// -1 marks a missing band id. A missing download id is also -1, which hasDownload tests.
		mBandId = merchItem.optLong("band_id", -1);
		mDownloadType = JsonUtils.getString(merchItem, "download_type");
		mDownloadId = merchItem.optLong("download_id", -1);
		mDownloadTitle = JsonUtils.getString(merchItem, "download_title");
		mArtistName = JsonUtils.getString(merchItem, "artist_name");
		mTypeId = merchItem.optLong("type_id");
		mTypeName = JsonUtils.getString(merchItem, "type_name");
		mInStock = JsonUtils.getBoolean(merchItem, "in_stock");
		mIsSubscriberOnly = JsonUtils.getBoolean(merchItem, "subscriber_only");
	}

	/**
	 * Builds a new list and leaves the input untouched. It is a stable partition: for [A out, B
	 * in, C out, D in] it returns [B, D, A, C].
	 */
	public static List<MerchographyItem> filter(final List<MerchographyItem> merchographyItems) {
		final List<MerchographyItem> inStockItems = new ArrayList<MerchographyItem>();
		final List<MerchographyItem> outOfStockItems = new ArrayList<MerchographyItem>();
		final int merchographyItemsSize = merchographyItems.size();
		for (int i = 0; i < merchographyItemsSize; i++) {
			final MerchographyItem merchographyItem = merchographyItems.get(i);
			if (merchographyItem.isInStock()) {
				inStockItems.add(merchographyItem);
			} else {
				outOfStockItems.add(merchographyItem);
			}
		}
		inStockItems.addAll(outOfStockItems);
		return inStockItems;
	}

	/**
	 * Reads image_id from each art object in order, and a missing one reads as 0.
	 */
	private static long[] getImageIds(final JSONArray jarts) {
		final int length = jarts.length();
		final long[] imageIds = new long[length];
		for (int i = 0; i < length; i++) {
			final JSONObject jart = jarts.optJSONObject(i);
			imageIds[i] = jart.optLong("image_id");
		}
		return imageIds;
	}

	public static List<MerchographyItem> parseJSON(final JSONArray jMerchography) {
		final List<MerchographyItem> merchography = new ArrayList<MerchographyItem>();

		if (jMerchography == null) {
			return merchography;
		}

		for (int i = 0, len = jMerchography.length(); i < len; i++) {
			merchography.add(new MerchographyItem(jMerchography.optJSONObject(i)));
		}

		return merchography;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public long getBandId() {
		return mBandId;
	}

	public long getDownloadId() {
		return mDownloadId;
	}

	public String getDownloadTitle() {
		return mDownloadTitle;
	}

	public String getDownloadType() {
		return mDownloadType;
	}

	public long getImageId() {
		// Returns the first image id, or 0 when there are no images.
		return getImageIds().length > 0 ? getImageIds()[0] : 0;
	}

	public String getMerchDisplayTitle() {
		// Puts the download title before the item title with an en dash. For example, "LP" and
		// "Shirt" give "LP – Shirt". With no download title, only the item title is shown.
		return (mDownloadTitle != null ? mDownloadTitle + " \u2013 " : "") + getTitle();
	}

	public long getTypeId() {
		return mTypeId;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public boolean hasDownload() {
		// Both a download id and a download type are needed to count as having a download.
		return mDownloadId != -1 && mDownloadType != null;
	}

	public boolean hasImage() {
		return getImageIds().length > 0;
	}

	public boolean isInStock() {
		return mInStock;
	}

	public boolean isSubscriberOnly() {
		return mIsSubscriberOnly;
	}

}
