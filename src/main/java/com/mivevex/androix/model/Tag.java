/*
 * Holds a tag's display name, its normalized name and, for location tags, a geoname id, and
 * converts from the discover Tag type and to and from org.json objects. toJSON writes isloc and
 * geoname only when getGeonameId is non-null, and the JSONObject constructor reads those same keys
 * back.
 */
package com.mivevex.androix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonUtils;

@Deprecated
public class Tag implements Serializable {

    public String name;
    // normalized name
    public String normName;
    @SerializedName("loc_id")
    public Long geoNameId;
    @SerializedName("isloc")
    public boolean isLocation;
    public Geoname geoname;

    public Tag() { }

    public Tag(final com.mivevex.fanapp.discover.data.Tag tag) {
        name = tag.getName();
        normName = tag.getNormName();
        isLocation = tag.isLoc();
        // Both geoname fields stay null when the source tag has no geoname.
        geoNameId = tag.getGeoname() != null ? tag.getGeoname().getID() : null;
        geoname = tag.getGeoname() != null ? new Geoname(tag.getGeoname()) : null;
    }

    public Tag(final JSONObject tagObj) {
        this.name = JsonUtils.getString(tagObj, "name");
        this.normName = JsonUtils.getString(tagObj, "norm_name");
        // Falls back to the name by string concatenation, so a null name gives the text "null".
        if (this.normName == null)
            this.normName = "" + name;

        // isLocation and geoNameId are set only when a geoname object with a non-null id is
        // present; otherwise isLocation stays false, and this constructor never sets the geoname
        // field.
        if (!tagObj.isNull("geoname") && !tagObj.optJSONObject("geoname").isNull("id")) {
            this.isLocation = JsonUtils.getBoolean(tagObj, "isloc");
            this.geoNameId = tagObj.optJSONObject("geoname").optLong("id");
        }
    }

    public static Tag[] parseJSON(final JSONArray tagsArray) {
        ArrayList<Tag> tagList = new ArrayList<Tag>();
        JSONObject tagObj;
        Tag tag;
        for (int i = 0; i < tagsArray.length(); i++) {
            // Non-object elements come back from optJSONObject as null and are passed to the
            // constructor as null; the output keeps the input order.
            tagObj =  tagsArray.optJSONObject(i);
            tag = new Tag(tagObj);
            tagList.add(tag);
        }
        return tagList.toArray(new Tag[tagList.size()]);
    }

    public static JSONArray toJSON(final Tag[] tags) throws JSONException {
        final JSONArray tagsArray = new JSONArray();
        for (final Tag tag : tags) {
            tagsArray.put(tag.toJSON());
        }
        return tagsArray;
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject tagJSON = new JSONObject();
        tagJSON.put("name", name);
        tagJSON.put("norm_name", normName);
        // Example: a location tag with geoname id 5 gains "isloc": true and "geoname": {"id": 5};
        // non-location tags emit only name and norm_name.
        if (getGeonameId() != null) {
            final JSONObject geonameJSON = new JSONObject();
            tagJSON.put("isloc", isLocation);
            geonameJSON.put("id", getGeonameId().longValue());
            tagJSON.put("geoname", geonameJSON);
        }
        return tagJSON;
    }

    public Long getGeonameId() {
        if (isLocation) {
            // A non-null geoname object takes precedence over geoNameId, and non-location tags
            // report null.
            return geoname != null ? geoname.id : geoNameId;
        } else {
            return null;
        }
    }
}
