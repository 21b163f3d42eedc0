/*
 * Holds one item from a fan's collection as Gson maps it from JSON. The annotated fields read
 * differently named keys, and the purchase date goes through a date adapter. Items sort by their
 * explicit index first and by purchase date after. A few methods derive values: a key built from
 * the item type and ID, an album test, and whether the featured track can be streamed.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class FanCollectionItem implements Comparable<FanCollectionItem> {

	private String bandName;
	private String title;
	@SerializedName("label")
	private String labelName;
	private String albumTitle;
	private long fanID;
	private long talreviaID;
	@SerializedName("item_art_id")
	private Long artId;
	/**
	 * Read through the date adapter from the purchased key; compareTo unboxes it, so it must be
	 * set whenever neither of two compared items has an index.
	 */
	@SerializedName("purchased")
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	private Long purchasedDate;
	private String token;
	private String currency;
	private double price;
	private String why;
	private String talreviaType;
	private Long albumID;
	@SerializedName("item_url")
	private String url;
	private long bandID;
	private Long labelID;
	private boolean hasDigitalDownload;
	@SerializedName("featured_track")
	private Long featuredTrackID;
	private Float featuredTrackDuration;
	@SerializedName("streaming_url")
	private Map<String, String> featuredStreamingUrls;
	private String featuredTrackTitle;
	private boolean isPreorder;
	private boolean isPurchasable;
	private boolean isSetPrice;
	private boolean hidden;
	private boolean merchSoldOut;
	private boolean requireEmail;
	private long[] merchIDs;
	private boolean featuredTrackIsCustom;
	/**
	 * Optional sort position; items that have one sort ahead of items that do not.
	 */
	private Integer index;

	private List<Tag> tags;

	/**
	 * When both items are indexed, they sort by ascending index, so 2 against 5 gives -3. When
	 * only this item is indexed, it goes first. When neither is indexed, the purchase dates are
	 * subtracted and cast to int, so a later date sorts later.
	 */
	@Override
	public int compareTo(FanCollectionItem other) {
		if (getIndex() != null && other.getIndex() != null) {
			return getIndex() - other.getIndex();
		} else if (getIndex() != null) {
			return -1;
		} else if (other.getIndex() != null) {
			return 1;
		}

		return (int) (getPurchasedDate() - other.getPurchasedDate());
	}

	public Long getAlbumID() {
		return albumID;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public Long getArtID() {
		return artId;
	}

	public long getBandID() {
		return bandID;
	}

	public String getBandName() {
		return bandName;
	}

	public String getCurrency() {
		return this.currency;
	}

	public long getFanID() {
		return fanID;
	}

	public Float getFeaturedTrackDuration() {
		return featuredTrackDuration;
	}

	public Long getFeaturedTrackID() { return featuredTrackID; }

	public String getFeaturedTrackTitle() {
		return featuredTrackTitle;
	}

	public Integer getIndex() { return this.index; }

	public String getLabelName() {
		return labelName;
	}

	public Long getLabelID() { return labelID; }

	public long[] getMerchIDs() {
		return this.merchIDs;
	}

	public double getPrice() {
		return price;
	}

	public Long getPurchasedDate() { return purchasedDate; }

	public List<Tag> getTags() {
		return tags;
	}

	public String getTitle() {
		return this.title;
	}

	public String getToken() {
		return token;
	}

	public long getTalreviaID() {
		return talreviaID;
	}

	/**
	 * Concatenates type and ID, so type "a" with ID 123 gives "a123", the same shape as the keys
	 * FanItems.getTracksAsMap builds; a null type gives "null123".
	 */
	public String getTalreviaKey() {
		return talreviaType + talreviaID;
	}

	public String getTalreviaType() {
		return talreviaType;
	}

	public String getUrl() {
		return url;
	}

	public String getWhy() {
		return this.why;
	}

	public boolean hasDigitalDownload() { return hasDigitalDownload; }

	/**
	 * talreviaType must be non-null here; a null type throws a NullPointerException. Only the exact
	 * value "a" counts as an album.
	 */
	public boolean isAlbum() {
		return talreviaType.equals("a");
	}

	public boolean isFeaturedTrackCustom() {
		return featuredTrackIsCustom;
	}

	public boolean isHidden() { return hidden; }

	public boolean isMerchSoldOut() { return merchSoldOut; }

	public boolean isPreorder() { return isPreorder; }

	public boolean isPurchasable() { return isPurchasable; }

	public boolean isSetPrice() { return this.isSetPrice; }

	/**
	 * Streamable only when a featured track ID exists and its duration is present and above zero;
	 * a null duration or one of 0.0 means the item is not streamable.
	 */
	public boolean isStreamable() {
		return getFeaturedTrackID() != null && getFeaturedTrackDuration() != null && getFeaturedTrackDuration() > 0.0F;
	}

	public boolean requireEmail() { return requireEmail; }
}
