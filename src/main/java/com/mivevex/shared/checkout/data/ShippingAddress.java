/*
 * Holds a postal shipping address and turns its country code into a common country name through
 * Country.get. The empty constructor leaves every field null. The full constructor looks up the
 * name at once, while getCountry looks it up only when the name is still null and a code exists,
 * then stores it. toString writes one labelled line per field.
 */
package com.mivevex.shared.checkout.data;

import com.mivevex.shared.data.Country;

import java.io.Serializable;

import com.mivevex.shared.network.data.EmptyResponse;

public class ShippingAddress extends EmptyResponse implements Serializable {
    /**
     * No setter or constructor argument in this class fills addressID or signature.
     */
    private Long addressID;
    private String city;
    private String country;
    private String countryCode;
    private String name;
    private String signature;
    private String state;
    private String street;
    private String street2;
    private String zip;

    public ShippingAddress () { }

    public ShippingAddress (String name, String street, String street2, String city, String state, String zip, String countryCode) {
        this.name  = name;
        this.street = street;
        this.street2 = street2;
        this.city = city;
        this.state = state;
        this.countryCode = countryCode;
        this.country = Country.get(countryCode).getCommonName();
        this.zip = zip;
    }

    public Long getAddressID() {
        return this.addressID;
    }

    public String getCity() {
        return this.city;
    }

    public String getCountry() {
        // Caches the looked-up name in the field, so later calls and toString skip the lookup;
        // with no code this returns null.
        if (this.country == null && this.countryCode != null) {
            this.country = Country.get(this.countryCode).getCommonName();
        }
        return this.country;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getName() {
        return this.name;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getState() {
        return this.state;
    }

    public String getStreet() {
        return this.street;
    }

    public String getStreet2() {
        return this.street2;
    }

    public String getZip() {
        return this.zip;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Only name, street2 and state show a dash when null; other null fields print as the word
        // null.
        sb.append("Name: " + (name != null? name : "-") + "\n");
        sb.append("Street 1: " + street + "\n" );
        sb.append("Street 2: " + (street2 != null? street2 : "-") + "\n");
        sb.append("City: " + city + "\n");
        sb.append("State: " + (state != null? state : "-") + "\n");
        sb.append("Zip: " + zip + "\n");
        sb.append("Country: " + getCountry() + " (" + countryCode + ")\n");
        sb.append("Address ID: " + addressID + "\n");
        sb.append("Signature: " + signature + "\n");
        return sb.toString();
    }
}
