/*
 * Describes a saved payment card: its token, last four digits, brand, country, expiry and expired
 * flag, plus an ID. It extends the response base type so it can arrive as an API response, and it
 * implements Serializable so it can be stored or passed whole.
 */
package com.mivevex.shared.checkout.data;

import java.io.Serializable;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

public class CreditCard extends EmptyResponse implements Serializable {

    /**
     * Leaves every field at its default, to be filled later, for example by deserialization.
     */
    public CreditCard() {}

    /**
     * This constructor does not set id, so a card built here reports an ID of 0.
     */
    public CreditCard(String token, String last4, String brand, String brandSlug, String country, short expMonth, long expYear, boolean expired) {
        this.token = token;
        this.last4 = last4;
        this.brand = brand;
        this.brandSlug = brandSlug;
        this.country = country;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.expired = expired;
    }

    private long id;
    private String token;
    @SerializedName("last4")
    private String last4;
    private String brand;
    private String brandSlug;
    /**
     * The month is a short and the year a long. Neither value is checked here.
     */
    private short expMonth;
    private long expYear;
    private String country;
    /**
     * The expired flag is taken as provided and is never computed from expMonth and expYear.
     */
    private boolean expired;

    public String getBrand() {
        return brand;
    }

    public String getBrandSlug() {
        return brandSlug;
    }

    public String getCountry() {
        return country;
    }

    public short getExpMonth() {
        return expMonth;
    }

    public long getExpYear() {
        return expYear;
    }

    public long getId() {
        return id;
    }

    public String getLast4() {
        return last4;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return expired;
    }

    @Override
    public String toString() {
        return "CreditCard{" +
                "id=" + id +
                ", token='" + token + '\'' +
                ", last4='" + last4 + '\'' +
                ", brand='" + brand + '\'' +
                ", brandSlug='" + brandSlug + '\'' +
                ", expMonth=" + expMonth +
                ", expYear=" + expYear +
                ", country='" + country + '\'' +
                ", expired=" + expired +
                '}';
    }
}
