/*
 * Collects a flat map of stats fields for a request through the nested Builder. Creating a Builder
 * first stores the platform type string from the platform configuration, and each setter then puts
 * one or more keys into the builder's map and returns the builder for chaining. build passes the
 * builder's own map to the private constructor without copying it, and getParams returns that same
 * map. Setter calls made on a builder after build therefore also appear in every object it has
 * already built.
 */
package com.mivevex.fanapp.stat.data;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatsRequestData {

    /**
     * Map keys used in the request; each setter writes under one or more of these names.
     */
    private static final String FIELD_CACHE_SETTING = "cache_setting";
    private static final String FIELD_CACHED_TRACKS = "cached_tracks";
    private static final String FIELD_CACHE_SIZE = "cache_size";
    private static final String FIELD_SORT_SETTING = "sort_setting";

    private static final String FIELD_EVENTS = "events";
    private static final String FIELD_SYNC_DATE = "sync_date";

    private static final String FIELD_PLATFORM = "platform";
    private static final String FIELD_PLATFORM_VERSION = "platform_version";
    private static final String FIELD_DEVICE_MODEL = "device_model";
    private static final String FIELD_APP_VERSION = "app_version";

    private static final String FIELD_SCREEN_WIDTH = "screen_width";
    private static final String FIELD_SCREEN_HEIGHT = "screen_height";
    private static final String FIELD_SCREEN_DENSITY = "screen_density";


    private final Map<String, Object> mParams;

    public static class Builder
    {
        /**
         * The capacity is only a sizing hint, since a HashMap grows when more keys are added.
         */
        private final Map<String, Object> mParams = new HashMap<>(13);

        /**
         * Platform is written first, so a later platform(...) call replaces it because map keys
         * are unique.
         */
        public Builder() {
            platform(Platform.getConfiguration().getPlatformType().getTypeStr());
        }

        public Builder audioCacheSetting(String setting) {
            mParams.put(FIELD_CACHE_SETTING, setting);
            return this;
        }

        public Builder audioCacheSize(long cacheSize) {
            mParams.put(FIELD_CACHE_SIZE, cacheSize);
            return this;
        }

        public Builder cachedTracks(long numTracks) {
            mParams.put(FIELD_CACHED_TRACKS, numTracks);
            return this;
        }

        /**
         * Writes six keys from one DeviceInfo, so deviceInfo must be non-null.
         */
        public Builder deviceInfo(Configuration.DeviceInfo deviceInfo) {
            mParams.put(FIELD_PLATFORM_VERSION, deviceInfo.osVersion);
            mParams.put(FIELD_DEVICE_MODEL, deviceInfo.deviceModel);
            // Joins the version name and code with a dash, so name "2.1" and code 45 give
            // "2.1-45". Locale.US keeps the digits in ASCII.
            mParams.put(FIELD_APP_VERSION, String.format(Locale.US, "%s-%s", deviceInfo.versionName, Long.valueOf(deviceInfo.versionCode)));
            mParams.put(FIELD_SCREEN_WIDTH, deviceInfo.screenWidth);
            mParams.put(FIELD_SCREEN_HEIGHT, deviceInfo.screenHeight);
            mParams.put(FIELD_SCREEN_DENSITY, deviceInfo.screenDensity);
            return this;
        }

        /**
         * The raw list is stored as given, so changes to it before sending are seen in the map.
         */
        public Builder events(List events) {
            mParams.put(FIELD_EVENTS, events);
            return this;
        }

        public Builder platform(String platform) {
            mParams.put(FIELD_PLATFORM, platform);
            return this;
        }

        public Builder sortSetting(String sortSetting) {
            mParams.put(FIELD_SORT_SETTING, sortSetting);
            return this;
        }

        public Builder syncDate(long syncDate) {
            mParams.put(FIELD_SYNC_DATE, syncDate);
            return this;
        }

        /**
         * Hands over the live builder map rather than a snapshot.
         */
        public StatsRequestData build() {
            return new StatsRequestData(mParams);
        }
    }

    private StatsRequestData(Map<String, Object> params) {
        mParams = params;
    }


    /**
     * Returns the internal map itself, so callers can add or change entries.
     */
    public Map<String, Object> getParams() {
        return mParams;
    }
}
