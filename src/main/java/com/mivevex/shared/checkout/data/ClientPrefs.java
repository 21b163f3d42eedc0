/*
 * Holds a country code and a US zip code as serializable client preferences. The values can be
 * reached either directly through the public fields or through the accessors.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

public class ClientPrefs implements Serializable {

    /**
     * Leaves both fields null until the setters fill them.
     */
    public ClientPrefs() {}

    public ClientPrefs(String countryCode, String usZip) {
        this.countryCode = countryCode;
        this.usZip = usZip;
    }

    public String countryCode;
    public String usZip;

    public String getCountryCode() {
        return countryCode;
    }

    public String getUsZip() {
        return usZip;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setUsZip(String usZip) {
        this.usZip = usZip;
    }
}
