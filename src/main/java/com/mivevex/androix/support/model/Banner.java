/*
 * Builds banners either by copying server sync records or by parsing JSON objects and arrays, and
 * classifies each banner by substrings of its name. Parsing a single object throws when the
 * required fields fail the check, while the array parser logs and drops such entries so one bad
 * banner does not discard the rest.
 */
package com.mivevex.androix.support.model;

import com.mivevex.androix.support.exception.BannerParseException;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.util.BCLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

import util.StringUtils;

/**
 * Model class for banner data.
 */
public class Banner {

    /**
     * Values returned by getType; TYPE_OTHER is the fallback when the name matches neither
     * keyword.
     */
    public static final int    TYPE_OTHER    = 0;
    public static final int    TYPE_RATEME   = 1;
    public static final int    TYPE_UPDATE   = 2;

    public boolean             dismissible;
    public String              name;
    public String              text;
    public String              url;

    /**
     * Copies each server record into a new Banner field for field, keeping input order; unlike
     * parse, no check is made here.
     */
    public static List<Banner> fromServerInfoBanners(List<ServerInfo.Banner> banners) {
        List<Banner> result = new ArrayList<>();
        for (ServerInfo.Banner serverBanner : banners) {

            Banner banner = new Banner();
            banner.name = serverBanner.getName();
            banner.text = serverBanner.getText();
            banner.url = serverBanner.getTargetUrl();
            banner.dismissible = serverBanner.isDismissible();

            result.add(banner);
        }
        return result;
    }

    public static Banner parse(JSONObject json) {
        final Banner result = new Banner();
        result.name = JsonUtils.getString(json, "name");
        result.text = JsonUtils.getString(json, "text");
        result.url = JsonUtils.getString(json, "target_url");
        result.dismissible = JsonUtils.getBoolean(json, "dismissable");

        // Name, text and url are all required; if any fails the emptiness check, the whole JSON
        // object is carried as the exception message.
        if (StringUtils.anyEmpty(result.name, result.text, result.url)) {
            throw new BannerParseException(json);
        }
        return result;
    }

    public static List<Banner> parse(JSONArray array) {
        // Null and empty arrays both yield an empty list rather than null.
        if (array == null || array.length() == 0) {
            return new ArrayList<>(0);
        }
        List<Banner> result = new ArrayList<>(array.length());
        for (int i = 0, n = array.length(); i < n; i++) {
            try {
                result.add(parse(array.optJSONObject(i)));
            }
            catch (BannerParseException e) {
                BCLog.dataLog.error(e, "Invalid banner seen during parsing.");
            }
        }
        return result;
    }

    @Type
    public int getType() {
        // The "update" test runs first, so a name like "rate_update" yields TYPE_UPDATE.
        if (name.contains("update")) {
            return TYPE_UPDATE;
        }
        if (name.contains("rate")) {
            return TYPE_RATEME;
        }
        return TYPE_OTHER;
    }

    /**
     * SOURCE retention keeps the annotation out of class files; it only marks getType's result as
     * one of the TYPE_ constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    @Override
    public String toString() {
        return text + " " + url + " " + name + " " + dismissible;
    }

}
