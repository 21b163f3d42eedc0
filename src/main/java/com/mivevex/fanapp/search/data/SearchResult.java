/*
 * Holds one search hit, either filled from a JSON payload (the "following" and "part" keys map
 * onto the annotated fields) or built locally from a collection entry, collection band, playlist
 * or wishlist entry. The local constructors attach SearchFacet lists that pair a match-part code
 * with the text to match and a score bonus. computeMatchDetails later uses the result type and the
 * match-part code to choose which text to fuzzy-match against the lower-cased query, and stores
 * the matched indices in matchDetails. Two results are equal when their type and id agree,
 * whatever their other fields hold.
 */
package com.mivevex.fanapp.search.data;

import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.wishlist.data.WishlistEntry;
import com.mivevex.shared.util.BCLog;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import fuzzy.FuzzyMatcher;

public class SearchResult {
	public static final String TYPE_TRACK = "t";
	public static final String TYPE_ALBUM = "a";
	public static final String TYPE_BAND = "b";
	public static final String TYPE_FAN = "f";
	/**
	 * Playlists use "q" here, while SearchFilter uses "p" for playlists, so these type codes and
	 * filter values cannot be compared directly.
	 */
	public static final String TYPE_PLAYLIST = "q";
	private static final BCLog log = BCLog.rootLog;
	@SerializedName(value = "following")
	private boolean isFollowing;
	private boolean isLabel;
	private String location;
	private List<Integer> matchDetails;
	/**
	 * Holds one of the MATCH_PART_* codes; the match-detail methods read it to decide which text
	 * the query hit.
	 */
	@SerializedName(value = "part")
	private String matchPart;
	private String name;
	private int score;
	private String type;
	private String url;
	private String username;

	private long id;
	private String bandName;
	private long bandID;
	/**
	 * Boxed IDs stay null when the source has no value, unlike the primitive bandID, which
	 * defaults to 0.
	 */
	private Long artID;
	private Long albumID;
	private String albumName;
	private boolean isOwned;
	private boolean isCached;
	private boolean isWishlisted;
	private List<SearchFacet> searchFacets;
	private Long imageID;
	private List<Long> artIDs;

	// Match part values for tralbums.
	public static final String MATCH_PART_TALREVIA_TITLE = "t";
	public static final String MATCH_PART_TALREVIA_ARTIST = "a";
	public static final String MATCH_PART_TALREVIA_BAND_NAME = "b";

	// Match part values for fans.
	public static final String MATCH_PART_FAN_USERNAME = "u";
	/**
	 * Shares "n" with MATCH_PART_BAND_NAME, so the meaning of a part code depends on the result
	 * type.
	 */
	public static final String MATCH_PART_FAN_NAME = "n";

	// Match part values for bands.
	public static final String MATCH_PART_BAND_NAME = "n";
	public static final String MATCH_PART_BAND_SUBDOMAIN = "s";

	/**
	 * getImageID returns this when set and falls back to imageID otherwise.
	 */
	private Long imgID;

	/**
	 * Only reachable reflectively, which lets a deserializer create instances and set fields
	 * directly.
	 */
	private SearchResult() { }

	/**
	 * Collection items are always owned and never wishlisted, and count as cached only when a
	 * track cache date is present.
	 */
	public SearchResult(CollectionEntry item) {
		this.type = item.isAlbum() ? TYPE_ALBUM : TYPE_TRACK;
		this.id = item.getTalreviaID();
		this.name = item.getTitle();
		this.bandName = item.getArtist();
		this.bandID = item.getBandID();
		this.artID = item.getArtID();
		this.albumID = item.getAlbumID();
		this.albumName = item.getAlbumTitle();
		this.isOwned = true;
		this.isCached = item.getTrackCacheDate() != null;
		this.isWishlisted = false;

		List<SearchFacet> searchFacets = new ArrayList<>();
		// The band-name facet is added only for purchased items, so an entry without a purchase
		// date can be found only by its title.
		if (item.getPurchaseDate() != null) {
			searchFacets.add(new SearchFacet(MATCH_PART_TALREVIA_BAND_NAME, this.bandName, SearchFacet.MatchBonus.ALBUM_ARTIST_BONUS));
		}
		// Albums get ALBUM_BONUS on the title facet and tracks get COLLECTION_BONUS, so the same
		// title can score differently depending on the item type.
		SearchFacet.MatchBonus bonus = item.isAlbum() ? SearchFacet.MatchBonus.ALBUM_BONUS : SearchFacet.MatchBonus.COLLECTION_BONUS;
		searchFacets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, this.name, bonus));
		this.searchFacets = searchFacets;
	}

	/**
	 * Only the band's id, name and image ID are set; bandName stays null, so band results are
	 * matched by name through the single ARTIST_BONUS facet.
	 */
	public SearchResult(ModelController.CollectionBand band) {
		this.type = TYPE_BAND;
		this.id = band.getID();
		this.name = band.getName();
		this.imageID = band.getImageID();

		List<SearchFacet> searchFacets = new ArrayList<>(1);
		searchFacets.add(new SearchFacet(MATCH_PART_BAND_NAME, band.getName(), SearchFacet.MatchBonus.ARTIST_BONUS));
		this.searchFacets = searchFacets;
	}

	/**
	 * Playlists take their art from the user image ID plus the list of art IDs, are marked owned,
	 * and can only be found by title.
	 */
	public SearchResult(PlaylistEntry entry) {
		this.type = TYPE_PLAYLIST;
		this.id = entry.getID();
		this.name = entry.getTitle();
		this.artID = entry.getUserImageID();
		this.artIDs = entry.getArtIDs();
		this.isOwned = true;

		List<SearchFacet> searchFacets = new ArrayList<>();
		searchFacets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, this.name, SearchFacet.MatchBonus.COLLECTION_BONUS));
		this.searchFacets = searchFacets;
	}

	/**
	 * Unlike the collection constructor, the band-name facet is always added, so wishlist items
	 * can always be matched by artist as well as by title.
	 */
	public SearchResult(WishlistEntry item) {
		this.type = item.isAlbum() ? TYPE_ALBUM : TYPE_TRACK;
		this.id = item.getTalreviaID();
		this.name = item.getTitle();
		this.bandName = item.getArtist();
		this.bandID = item.getBandID();
		this.artID = item.getArtID();
		this.isOwned = false;
		this.isCached = false;
		this.isWishlisted = true;

		List<SearchFacet> searchFacets = new ArrayList<>(2);
		searchFacets.add(new SearchFacet(MATCH_PART_TALREVIA_BAND_NAME, this.bandName, SearchFacet.MatchBonus.ALBUM_ARTIST_BONUS));

		SearchFacet.MatchBonus bonus = item.isAlbum() ? SearchFacet.MatchBonus.ALBUM_BONUS : SearchFacet.MatchBonus.WISHLIST_BONUS;
		searchFacets.add(new SearchFacet(MATCH_PART_TALREVIA_TITLE, this.name, bonus));
		this.searchFacets = searchFacets;
	}

	/**
	 * Only a "n" part code sets matchDetails; any other code, such as the subdomain code "s", or a
	 * null code leaves the previous value in place.
	 */
	private void addBandMatchDetails(String canonicalQuery) {
		canonicalQuery = canonical1(canonicalQuery);

		String matchPart = getMatchPart();
		if (matchPart != null) {
			if (matchPart.equals(MATCH_PART_BAND_NAME)) {
				matchDetails = FuzzyMatcher.findMatchIndices(canonicalQuery, canonical1(getName()));
			}
		}
	}

	/**
	 * When the part code is not "n", the username is matched instead, so any non-null code other
	 * than the name code falls through to the username.
	 */
	private void addFanMatchDetails(String canonicalQuery) {
		canonicalQuery = canonical1(canonicalQuery);

		String matchPart = getMatchPart();
		if (matchPart != null) {
			if (matchPart.equals(MATCH_PART_FAN_NAME)) {
				matchDetails = FuzzyMatcher.findMatchIndices(canonicalQuery, canonical1(getName()));
			} else {
				matchDetails = FuzzyMatcher.findMatchIndices(canonicalQuery, canonical1(getUsername()));
			}
		}
	}

	/**
	 * The artist code "a" and band-name code "b" both match against bandName; an unknown code
	 * leaves matchDetails unchanged.
	 */
	private void addTalreviaMatchDetails(String canonicalQuery) {
		canonicalQuery = canonical1(canonicalQuery);

		String matchPart = getMatchPart();
		if (matchPart != null) {
			switch (matchPart) {
				case MATCH_PART_TALREVIA_ARTIST:
				case MATCH_PART_TALREVIA_BAND_NAME: {
					matchDetails = FuzzyMatcher.findMatchIndices(canonicalQuery, canonical1(getBandName()));
					break;
				}
				case MATCH_PART_TALREVIA_TITLE: {
					matchDetails = FuzzyMatcher.findMatchIndices(canonicalQuery, canonical1(getName()));
					break;
				}
			}
		}
	}

	/**
	 * Locale.US keeps lower-casing the same on every device locale, for example so that "I" always
	 * becomes "i"; null input stays null.
	 */
	private static String canonical1(String s) {
		return s == null ? null : s.toLowerCase(Locale.US);
	}

	/**
	 * Only track, album, band and fan results get match details; playlist results and other types
	 * are left as they are.
	 */
	public void computeMatchDetails(String query) {
		switch (getType()) {
			case TYPE_TRACK:
			case TYPE_ALBUM: {
				addTalreviaMatchDetails(query);
				break;
			}

			case TYPE_BAND: {
				addBandMatchDetails(query);
				break;
			}

			case TYPE_FAN: {
				addFanMatchDetails(query);
				break;
			}
		}
	}

	/**
	 * Because only type and id are compared, a wishlist result and a collection result for the
	 * same album count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SearchResult)) {
			return false;
		}

		SearchResult other = (SearchResult)o;
		return type.equals(other.type) && id == other.id;
	}

	@Override
	public int hashCode() {
		// The id part folds the upper and lower 32 bits together, the same way Long.hashCode does,
		// so ids that differ only in high bits still spread out.
		int result = type == null ? 0 : type.hashCode();
		return 31 * result + (int)(id ^ (id >>> 32));
	}

	public Long getAlbumID() {
		return albumID;
	}

	public String getAlbumName() {
		return albumName;
	}

	public Long getArtID() {
		return artID;
	}

	public List<Long> getArtIDs() {
		return artIDs;
	}

	public long getBandID() {
		return bandID;
	}

	public String getBandName() {
		return bandName;
	}

	public long getID() {
		return id;
	}

	public Long getImageID() {
		return this.imgID == null ? this.imageID : this.imgID;
	}

	public String getLocation() {
		return location;
	}

	public List<Integer> getMatchDetails() {
		return matchDetails;
	}

	public String getMatchPart() {
		return matchPart;
	}

	public String getName() {
		return name;
	}

	public int getScore() {
		return score;
	}

	public List<SearchFacet> getSearchFacets() {
		return searchFacets;
	}

	/**
	 * Returns null when the JSON put fails, so callers must handle a missing stat.
	 */
	public JSONObject getStat() {
		JSONObject stat = new JSONObject();
		try {
			stat.put("id", getID());
			stat.put("type", getType());
		} catch (JSONException e) {
			log.error("getStat failed with", e);
			return null;
		}

		return stat;
	}

	/**
	 * Returns null for playlists and any other type without a tap event.
	 */
	public String getTapEventName() {
		switch (getType()) {
			case SearchResult.TYPE_ALBUM:
				return "search_result_tap_album";

			case SearchResult.TYPE_TRACK:
				return "search_result_tap_track";

			case SearchResult.TYPE_BAND:
				return "search_result_tap_artist";

			case SearchResult.TYPE_FAN:
				return "search_result_tap_fan";
		}

		return null;
	}

	/**
	 * Joins the first letter of the type and the id, for example type "a" with id 42 gives "a42".
	 */
	public String getTralbumkey() {
		return type.substring(0, 1) + id;
	}

	public String getType() {
		return type;
	}

	public String getURL() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public boolean isCached() {
		return isCached;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public boolean isLabel() {
		return isLabel;
	}

	public boolean isOwned() {
		return isOwned;
	}

	public boolean isTalreviaType() {
		return type.equals(TYPE_ALBUM) || type.equals(TYPE_TRACK);
	}

	public boolean isWishlisted() {
		return isWishlisted;
	}

	public void setCached(boolean isCached) {
		this.isCached = isCached;
	}

	public void setMatchDetails(List<Integer> matchDetails) {
		this.matchDetails = matchDetails;
	}

	public void setMatchPart(String matchPart) {
		this.matchPart = matchPart;
	}

	public void setOwned(boolean owned) {
		isOwned = owned;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setWishlisted(boolean isWishlisted) {
		this.isWishlisted = isWishlisted;
	}
}
