package com.mivevex.fanapp.search.data;

import util.StringUtils;

/**
 * This enum represents the search filter options available when search
 * library.
 */
public enum SearchFilter {
	/** Indicates that search results include tralbums. */
	ALBUM,

	/** Indicates that search results include tracks. */
	TRACK,

	/** Indicates that search results include bands. */
	BAND,

	/** Indicates that search results include fans. */
	FAN,

	/** Indicates that search results include playlists. */
	PLAYLIST,

	/** Indicates that search results include items you can download. */
	DOWNLOAD,

	/** Indicates that search results include items on your wishlist. */
	WISHLIST;

	/**
	 * Get the SearchFilter from it's string value.
	 *
	 * @param value The value to find in the enum.
	 *
	 * @return The SearchFilter value. This will be null if the value is empty or
	 * 			no matching value can be found.
	 */
	public static SearchFilter fromValue(String value) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}

		// Codes are case-sensitive single letters, so "T" or any unknown code returns null, the
		// same as empty or null input.
		switch (value) {
			case "t":
				return TRACK;

			case "a":
				return ALBUM;

			case "b":
				return BAND;

			case "f":
				return FAN;

			case "p":
				return PLAYLIST;

			case "d":
				return DOWNLOAD;

			case "w":
				return WISHLIST;

			default:
				return null;
		}
	}

	/**
	 * Get the object's string version.
	 *
	 * @return String value of the object.
	 */
	public String getValue() {
		switch (this) {
			case TRACK:
				return "t";

			case BAND:
				return "b";

			case FAN:
				return "f";

			case PLAYLIST:
				return "p";

			case DOWNLOAD:
				return "d";

			case WISHLIST:
				return "w";

			// ALBUM shares the default branch, so a constant added later without its own case
			// would report "a".
			case ALBUM:
			default:
				return "a";
		}
	}
}
