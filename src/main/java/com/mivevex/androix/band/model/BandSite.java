/*
 * Represents a band's external link as a title and a URL. It is built either from bootstrap site
 * objects or from a JSON array, and both paths return a fresh list.
 */
package com.mivevex.androix.band.model;

import com.mivevex.fanapp.user.data.FanInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BandSite {

	private final String mTitle;
	private final String mUrl;

	public BandSite(final String title, final String url) {
		mTitle = title;
		mUrl = url;
	}

	/**
	 * The sites list is iterated directly, so unlike parseJSON it must be non-null.
	 */
	public static List<BandSite> fromBootstrap(final List<FanInfo.BandService.Site> sites) {
		final List<BandSite> newSites = new ArrayList<BandSite>();
		for (final FanInfo.BandService.Site site : sites) {
			newSites.add(new BandSite(site.getTitle(), site.getUrl()));
		}
		return newSites;
	}

	public static BandSite parseJSON(final JSONObject jsite) {
		// optString gives an empty string for a missing title or url.
		return new BandSite(jsite.optString("title"), jsite.optString("url"));
	}

	public static List<BandSite> parseJSON(final JSONArray jsites) {
		final List<BandSite> sites = new ArrayList<BandSite>();

		// A missing array yields an empty list rather than null.
		if (jsites == null) {
			return sites;
		}

		for (int i = 0; i < jsites.length(); i++) {
			sites.add(parseJSON(jsites.optJSONObject(i)));
		}

		return sites;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrl() {
		return mUrl;
	}

}
