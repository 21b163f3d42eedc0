package com.mivevex.shared.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.mivevex.shared.checkout.data.ShippingAddress;

import java.util.Currency;
import java.util.Locale;

/**
 * A country by ISO 3166 code, with the currency a buyer there pays in. Two countries are equal
 * when their codes are.
 */
public class Country {
    private final String code;
    private final String currencyCode;

    public Country(String code, String currencyCode) {
        this.code = code;
        this.currencyCode = currencyCode;
    }

    /**
     * The country with its own currency; USD when Java knows no currency for the code.
     */
    public static Country get(String code) {
        String currency = null;
        try {
            Currency local = Currency.getInstance(new Locale("", code));
            currency = local == null ? null : local.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            // no currency for this code
        }
        return new Country(code, currency == null ? "USD" : currency);
    }

    public String getCode() {
        return code;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * The name in the device language, e.g. "Germany" for "DE" on an English device.
     */
    public String getCommonName() {
        return new Locale("", code).getDisplayCountry();
    }

    /**
     * Only US addresses are located by zip code.
     */
    public boolean isZipCodeRequired() {
        return "US".equalsIgnoreCase(code);
    }

    /**
     * One line each for name, street, second street, "city state zip" and the country, in the
     * language of res. Empty parts are left out.
     */
    public static CharSequence constructAddress(Resources res, ShippingAddress address) {
        StringBuilder text = new StringBuilder();
        appendLine(text, address.getName());
        appendLine(text, address.getStreet());
        appendLine(text, address.getStreet2());
        StringBuilder cityLine = new StringBuilder();
        for (String part : new String[]{address.getCity(), address.getState(), address.getZip()}) {
            if (!TextUtils.isEmpty(part)) {
                cityLine.append(cityLine.length() > 0 ? " " : "").append(part);
            }
        }
        appendLine(text, cityLine.toString());
        String country = address.getCountryCode() == null ? address.getCountry()
                : new Locale("", address.getCountryCode()).getDisplayCountry(res.getConfiguration().locale);
        appendLine(text, country);
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(line);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Country && code != null && code.equalsIgnoreCase(((Country) o).code);
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.toUpperCase(Locale.ROOT).hashCode();
    }

    /**
     * The adapter of the country pickers shows this.
     */
    @Override
    public String toString() {
        return getCommonName();
    }
}
