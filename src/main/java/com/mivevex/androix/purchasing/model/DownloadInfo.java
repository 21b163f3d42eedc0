package com.mivevex.androix.purchasing.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import json.JsonUtils;

/**
 * The download links of a free item, one per audio format. Standard formats come first; extra
 * ones (lossless and the like) are listed separately.
 */
public class DownloadInfo {
    private final List<Format> mFormats;

    public DownloadInfo(List<Format> formats) {
        mFormats = formats;
    }

    /**
     * Reads the "formats" array: each entry has "name", "description", "size", "url" and "extra".
     */
    public static DownloadInfo parseJSON(JSONObject json) {
        List<Format> formats = new ArrayList<>();
        JSONArray array = json.optJSONArray("formats");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject format = array.optJSONObject(i);
            if (format != null) {
                formats.add(new Format(JsonUtils.getString(format, "name"), JsonUtils.getString(format, "description"),
                        JsonUtils.getString(format, "size"), JsonUtils.getString(format, "url"),
                        JsonUtils.getBoolean(format, "extra")));
            }
        }
        return new DownloadInfo(formats);
    }

    /**
     * The format with this name, or null.
     */
    public Format getFormat(String name) {
        for (Format format : mFormats) {
            if (format.getName() != null && format.getName().equals(name)) {
                return format;
            }
        }
        return null;
    }

    /**
     * The extra formats when extra is true, otherwise the standard ones, in server order.
     */
    public List<Format> getFormats(boolean extra) {
        List<Format> formats = new ArrayList<>();
        for (Format format : mFormats) {
            if (format.mExtra == extra) {
                formats.add(format);
            }
        }
        return formats;
    }

    public static class Format {
        private final String  mName;
        private final String  mDescription;
        private final String  mSize;
        private final String  mUrl;
        private final boolean mExtra;

        public Format(String name, String description, String size, String url, boolean extra) {
            mName = name;
            mDescription = description;
            mSize = size;
            mUrl = url;
            mExtra = extra;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        /**
         * Display text, e.g. "92.4 MB".
         */
        public String getSize() {
            return mSize;
        }

        public String getURL() {
            return mUrl;
        }
    }
}
