/*
 * Loads the client's country, currency and US ZIP once, at construction, from a private
 * preferences store. It keeps them in fields that the chained setters change, and writes them back
 * only when save is called. The is_default flag starts true and any setter clears it, so it shows
 * whether a value was ever chosen. The last download format skips the fields and is read and
 * written straight through the store.
 */
package app.commerce;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.androix.FanApp;

/**
 * Saved client state.
 */
public class ClientPreferences {
	private final SharedPreferences prefs;
	private final FanApp app;
	private boolean isDefault;
	private String country;
	private String currency;
	private String usZip;

	public ClientPreferences() {
		app = FanApp.getInstance();
		prefs = app.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
		// When nothing has been saved yet these defaults apply: flag true, country US, currency
		// USD, no ZIP.
		isDefault = prefs.getBoolean("is_default", true);
		country = prefs.getString("country", "US");
		currency = prefs.getString("currency", "USD");
		usZip = prefs.getString("us_zip", null);
	}

	public void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_default", isDefault);
		editor.putString("country", country);
		editor.putString("currency", currency);
		editor.putString("us_zip", usZip);
		// Setter changes reach the store only through this call; apply updates the store in memory
		// at once and writes to disk in the background.
		editor.apply();
	}

	public ClientPreferences setUsZip(String usZip) {
		this.usZip = usZip;
		this.isDefault = false;
		return this;
	}

	public String getUsZip() {
		return usZip;
	}

	public ClientPreferences setCountry(String country) {
		this.country = country;
		this.isDefault = false;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public ClientPreferences setCurrency(String currencyCode) {
		this.currency = currencyCode;
		this.isDefault = false;
		return this;
	}

	public String getCurrency() {
		return currency;
	}

	public void setLastDownloadFormat(String format) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("last_download_format", format);
		editor.apply();
	}

	public String getLastDownloadFormat() {
		return prefs.getString("last_download_format", "mp3-v0");
	}
}
