/*
 * Extends the basic band record with full profile data: URL, location, shows, sites, discography,
 * merch, label artists and per-section navigation titles. parseJSON reads one band object and
 * hands each array to the list parser of its item type. Each of those parsers returns an empty
 * list for a missing array, so the list getters of a parsed band are never null. BandServiceInfo
 * also calls the constructor directly.
 */
package com.mivevex.androix.band.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BandFull extends BandBasic {

	/**
	 * Single-letter keys for getNavTitle lookups, and the keys that receive the default titles.
	 */
	public final static String NAVTITLE_KEY_MUSIC = "m";
	public final static String NAVTITLE_KEY_MERCH = "p";
	public final static String NAVTITLE_KEY_ARTISTS = "a";

	private final Map<String, String> mNavTitles;
	private final String mUrl;
	private final String mLocation;
	private final List<BandShow> mShows;
	private final List<BandSite> mSites;
	private final List<DiscographyItem> mDiscography;
	private final List<MerchographyItem> mMerchography;
	private final List<LabelArtist> mArtists;

	public BandFull(final long id, final String name, final String bio, final Long image_id, final Long header_image_id, final boolean isFollowed, final String url, final String location,
			final List<BandShow> shows, final List<BandSite> sites, final List<DiscographyItem> discography, final List<MerchographyItem> merchography, final List<LabelArtist> artists,
			final Map<String, String> navTitles) {
		super(id, name, bio, image_id, header_image_id, isFollowed);
		mUrl = url;
		mLocation = location;
		mShows = shows;
		mSites = sites;
		mDiscography = discography;
		mMerchography = merchography;
		mArtists = artists;
		mNavTitles = navTitles;
	}

	public static BandFull parseJSON(final JSONObject jband) {
		final long id = jband.optLong("id");
		final String name = jband.optString("name");

		// Prefer bio_image_id, fall back to image_id
		Long artFullId = jband.optLong("bio_image_id", -1);
		artFullId = artFullId != -1 ? artFullId : jband.optLong("image_id", -1);
		artFullId = artFullId != -1 ? artFullId : null;

		// A missing or JSON-null bio becomes null. Unlike BandBasic.parseJSON, a whitespace-only
		// bio is kept here.
		final String bio = jband.isNull("bio") ? null : jband.optString("bio");
		final String url = jband.optString("bandcamp_url");
		final String location = jband.isNull("location") ? null : jband.optString("location");
		final List<BandSite> sites = BandSite.parseJSON(jband.optJSONArray("sites"));
		final List<DiscographyItem> discography = DiscographyItem.parseJSON(jband.optJSONArray("discography"), id);
		final List<MerchographyItem> merchography = MerchographyItem.parseJSON(jband.optJSONArray("merch"));
		final List<LabelArtist> artists = LabelArtist.parseJSON(jband.optJSONArray("artists"));
		// Defaults to not followed when the key is missing.
		final boolean isFollowing = jband.optBoolean("is_following", false);

		// For example, a missing header_image_id defaults to -1 and is stored as null.
		final Long headerImageId = jband.optLong("header_image_id", -1);
		final Long header_image_id = headerImageId == -1 ? null : headerImageId;

		final Map<String, String> navTitleMap = new HashMap<String, String>();
		final JSONObject navTitles = jband.optJSONObject("navbar_titles");

		// Server titles are copied as given. A key the server omits is not filled with a default,
		// so getNavTitle returns null for it.
		if (navTitles != null) {
			for (final Iterator<String> iter = navTitles.keys(); iter.hasNext();) {
				final String key = iter.next();
				navTitleMap.put(key, navTitles.optString(key));
			}
		} else {
			// The English defaults apply only when the whole navbar_titles object is missing.
			navTitleMap.put(NAVTITLE_KEY_MUSIC, "music");
			navTitleMap.put(NAVTITLE_KEY_MERCH, "merch");
			navTitleMap.put(NAVTITLE_KEY_ARTISTS, "artists");
		}

		return new BandFull(id, name, bio, artFullId, header_image_id, isFollowing, url, location, BandShow.parseJSON(jband.optJSONArray("shows")), sites, discography, merchography, artists,
				navTitleMap);
	}

	public List<LabelArtist> getArtists() {
		return mArtists;
	}

	public List<DiscographyItem> getDiscography() {
		return mDiscography;
	}

	public String getLocation() {
		return mLocation;
	}

	public List<MerchographyItem> getMerchography() {
		return mMerchography;
	}

	public String getNavTitle(final String navTitleKey) {
		return mNavTitles.get(navTitleKey);
	}

	public List<BandShow> getShows() {
		return mShows;
	}

	public List<BandSite> getSites() {
		return mSites;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Counts as a label only when it has label artists. Bands built by BandServiceInfo's bootstrap
	 * constructor get an empty list, so they always report false.
	 */
	public boolean isLabel() {
		return !mArtists.isEmpty();
	}

}
