/*
 * Parses a band's concert listings from JSON into immutable records of date in milliseconds,
 * venue, location and link.
 */
package com.mivevex.androix.band.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandShow {

	private final long mDate;
	private final String mVenue;
	private final String mLocation;
	private final String mUrl;

	public BandShow(final long date, final String venue, final String location, final String url) {
		mDate = date;
		mVenue = venue;
		mLocation = location;
		mUrl = url;
	}

	public static final BandShow parseJSON(final JSONObject jshow) {
		// utc_date is in seconds and is scaled to milliseconds, so 1700 becomes 1,700,000. A
		// missing date defaults to the current time.
		final long showDate = jshow.optLong("utc_date", System.currentTimeMillis() / 1000) * 1000;

		return new BandShow(showDate, jshow.optString("venue"), jshow.optString("loc"), jshow.optString("uri"));
	}

	public static final List<BandShow> parseJSON(final JSONArray jshows) {
		final List<BandShow> shows = new ArrayList<BandShow>();

		// A missing array yields an empty list, which keeps BandFull's show list non-null.
		if (jshows == null) {
			return shows;
		}

		for (int i = 0, len = jshows.length(); i < len; i++) {
			shows.add(parseJSON(jshows.optJSONObject(i)));
		}

		return shows;
	}

	public long getDate() {
		return mDate;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getURL() {
		return mUrl;
	}

	public String getVenue() {
		return mVenue;
	}

}
