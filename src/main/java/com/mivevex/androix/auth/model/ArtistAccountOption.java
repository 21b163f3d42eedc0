/*
 * Turns a login-check response into a sorted list of choices, each pairing one account with its
 * bands, and formats those band names for display. fromCheckLoginResponse skips accounts that have
 * no bands, so every option it builds has at least one band, which getBandName and isLabel need
 * because they read the first band. Options sort by account first, then by their sorted,
 * comma-joined band names.
 */
package com.mivevex.androix.auth.model;

import android.content.res.Resources;

import com.mivevex.androix.R;
import com.mivevex.fanapp.user.data.CheckLoginAccount;
import com.mivevex.fanapp.user.data.CheckLoginBand;
import com.mivevex.fanapp.user.data.CheckLoginResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.StringUtils;

public class ArtistAccountOption implements Comparable<ArtistAccountOption> {

	private final CheckLoginAccount mAccount;
	private final List<CheckLoginBand> mBands;

	public ArtistAccountOption(final CheckLoginAccount account, final List<CheckLoginBand> bands) {
		mAccount = account;
		mBands = bands;
	}

	public static List<ArtistAccountOption> fromCheckLoginResponse(final CheckLoginResponse response) {
		// Sized to the account count, an upper bound, since accounts without bands are skipped.
		final List<ArtistAccountOption> options = new ArrayList<ArtistAccountOption>(response.getAccounts().size());
		for (final CheckLoginAccount acct : response.getAccounts()) {
			if (acct.getBands().isEmpty()) {
				continue;
			}
			options.add(new ArtistAccountOption(acct, acct.getBands()));
		}
		Collections.sort(options);
		return options;
	}

	@Override
	public int compareTo(final ArtistAccountOption another) {
		// When two options share an account, the comma-joined band names break the tie. For
		// example, bands "b" and "a" give "a,b", which sorts before "c".
		if (another.mAccount.equals(mAccount)) {
			return getBandNames(",").compareTo(another.getBandNames(","));
		} else {
			return mAccount.compareTo(another.mAccount);
		}
	}

	public CheckLoginAccount getAccount() {
		return mAccount;
	}

	/**
	 * Reads the first band in list order, not the first in sorted name order.
	 */
	public String getBandName() {
		return mBands.get(0).getName();
	}

	/**
	 * Uses the app's localized list separator resource instead of a fixed comma.
	 */
	public String getBandNames(final Resources res) {
		return getBandNames(res.getString(R.string.list_separator));
	}

	public String getBandNames(final String separator) {
		final List<String> bandNames = new ArrayList<String>(mBands.size());
		for (final CheckLoginBand band : mBands) {
			bandNames.add(band.getName());
		}
		// Names are copied before sorting, so the band list itself keeps its order. String order
		// is case-sensitive, so "Zed" sorts before "alpha".
		Collections.sort(bandNames);
		return StringUtils.join(separator, bandNames);
	}

	public long getUserId() {
		return mAccount.getUserID();
	}

	public String getUsername() {
		return mAccount.getUsername();
	}

	public boolean isLabel() {
		return mBands.get(0).isLabel();
	}

}
