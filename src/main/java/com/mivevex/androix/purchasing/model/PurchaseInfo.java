package com.mivevex.androix.purchasing.model;

import java.io.Serializable;

import org.json.JSONObject;

import json.JsonUtils;

/**
 * Price terms of a purchasable. A set price is fixed; otherwise a price of 0 means name your price
 * and a positive price is the minimum of a flexible price.
 */
public class PurchaseInfo implements Serializable {
    private final String  mCurrency;
    private final boolean mIsSetPrice;
    private final double  mPrice;
    private final boolean mRequiresEmail;
    private final boolean mHasDigitalDownload;

    public PurchaseInfo(String currency, boolean isSetPrice, double price, boolean requiresEmail, boolean hasDigitalDownload) {
        mCurrency = currency;
        mIsSetPrice = isSetPrice;
        mPrice = price;
        mRequiresEmail = requiresEmail;
        mHasDigitalDownload = hasDigitalDownload;
    }

    /**
     * Reads "currency", "is_set_price", "price", "require_email" and "has_digital_download". A
     * missing price counts as 0.
     */
    public PurchaseInfo(JSONObject json) {
        this(JsonUtils.getString(json, "currency"),
             JsonUtils.getBoolean(json, "is_set_price"),
             json.optDouble("price", 0.0),
             JsonUtils.getBoolean(json, "require_email"),
             JsonUtils.getBoolean(json, "has_digital_download"));
    }

    public String getCurrency() {
        return mCurrency;
    }

    public double getPrice() {
        return mPrice;
    }

    public boolean requiresEmail() {
        return mRequiresEmail;
    }

    public boolean hasDigitalDownload() {
        return mHasDigitalDownload;
    }

    public boolean isFixedPrice() {
        return mIsSetPrice;
    }

    public boolean isNameYourPrice() {
        return !mIsSetPrice && mPrice <= 0.0;
    }

    public boolean isFlexiblePrice() {
        return !mIsSetPrice && mPrice > 0.0;
    }
}
