/*
 * Lists where a sign-in can start from. Each entry holds a string that getApiValue returns.
 */
package com.mivevex.androix.auth.model;

public enum AuthReferrer {

	/**
	 * Several entries carry null, so getApiValue callers must handle null.
	 */
	NONE(null),
	WISHLIST("wishlist"),
	BAND_FOLLOW("follow"),
	FAN_FOLLOW("fan_follow"),
	DISCOVER_FOLLOW(null),
	RECEIPT(null),
	FEED_ACTIONBAR_BUTTON(null);

	private final String mApiValue;

	private AuthReferrer(final String apiValue) {
		mApiValue = apiValue;
	}

	public String getApiValue() {
		return mApiValue;
	}

}
