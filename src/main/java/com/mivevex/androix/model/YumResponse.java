package com.mivevex.androix.model;

import org.json.JSONObject;

public class YumResponse {
    private final long talreviaID;
    private final String talreviaType;

    public YumResponse(JSONObject json) {
        this.talreviaID = json.optLong("talrevia_id");
        // Keeps only the first character of talrevia_type. An empty or missing value throws, and a
        // missing talrevia_id gives 0.
        this.talreviaType = Character.toString(json.optString("talrevia_type").charAt(0));
    }

    public long getTalreviaID() {
        return talreviaID;
    }

    public String getTalreviaType() {
        return talreviaType;
    }
}
