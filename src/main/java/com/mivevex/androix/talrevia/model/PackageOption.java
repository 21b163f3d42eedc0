/*
 * One purchasable option of a package, parsed from JSON with an id, title and available quantity;
 * parseJSON turns a JSON array into options in the same order.
 */
package com.mivevex.androix.talrevia.model;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class PackageOption implements Serializable {

    private final String mTitle;
    private final int    mQuantityAvailable;
    private final long   mId;

    public PackageOption(JSONObject data) {
        mTitle= JsonUtils.getString(data, "title");
        // -1 marks an absent count, and isInStock treats only 0 as out of stock, so -1 counts as
        // in stock.
        mQuantityAvailable = data.optInt("quantity_available", -1);
        mId = data.optLong("id");
    }

    public static PackageOption[] parseJSON(JSONArray source) {
        final int optionCount = source.length();
        final PackageOption[] result = new PackageOption[optionCount];
        for (int i = 0; i < optionCount; i++) {
            result[i] = new PackageOption(source.optJSONObject(i));
        }
        return result;
    }

    public long getId() {
        return mId;
    }

    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isInStock() {
        return mQuantityAvailable != 0;
    }
}
