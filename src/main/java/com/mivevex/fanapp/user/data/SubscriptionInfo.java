/*
 * Converts a subscription and its bands to and from JSON, one object per subscription with a
 * "bands" array inside; fromJSONArray and toJSONArray do the same for lists. fromJSON tolerates
 * gaps: a missing id becomes 0, a missing bands array gives an empty list, and array entries that
 * are not objects are skipped. toJSON writes unset dates as JSON null so that fromJSON reads them
 * back as null.
 */
package com.mivevex.fanapp.user.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A fan's subscription to one or more bands' services, from the bootstrap's fan info. Cached as
 * JSON with the same keys the server uses.
 */
public class SubscriptionInfo {
    private long id;
    /**
     * Kept as the text the JSON holds; nothing here parses the dates.
     */
    private String renewalDate;
    private String cancellationDate;
    private List<Band> bands;

    public static class Band {
        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public long getId() {
        return id;
    }

    public String getRenewalDate() {
        return renewalDate;
    }

    public String getCancellationDate() {
        return cancellationDate;
    }

    public void setCancellationDate(String cancellationDate) {
        this.cancellationDate = cancellationDate;
    }

    public List<Band> getBands() {
        // Never null; without bands a new empty list is returned, so adding to it does not change
        // this subscription.
        return bands != null ? bands : new ArrayList<Band>();
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // JSONObject.NULL keeps the key, and fromJSON's isNull check turns it back into null
        // rather than "".
        json.put("renewal_date", renewalDate != null ? renewalDate : JSONObject.NULL);
        json.put("cancellation_date", cancellationDate != null ? cancellationDate : JSONObject.NULL);
        JSONArray bandsJson = new JSONArray();
        for (Band band : getBands()) {
            JSONObject bandJson = new JSONObject();
            bandJson.put("id", band.id);
            bandJson.put("name", band.name);
            bandsJson.put(bandJson);
        }
        json.put("bands", bandsJson);
        return json;
    }

    public static SubscriptionInfo fromJSON(JSONObject json) {
        SubscriptionInfo info = new SubscriptionInfo();
        info.id = json.optLong("id");
        // isNull is true both for a missing key and for JSON null, so either gives null. Otherwise
        // optString returns the value as text.
        info.renewalDate = json.isNull("renewal_date") ? null : json.optString("renewal_date");
        info.cancellationDate = json.isNull("cancellation_date") ? null : json.optString("cancellation_date");
        info.bands = new ArrayList<Band>();
        JSONArray bandsJson = json.optJSONArray("bands");
        for (int i = 0; bandsJson != null && i < bandsJson.length(); i++) {
            JSONObject bandJson = bandsJson.optJSONObject(i);
            if (bandJson != null) {
                Band band = new Band();
                band.id = bandJson.optLong("id");
                // optString gives "" for a missing name, so a band without a name reads back as ""
                // and not as null.
                band.name = bandJson.optString("name");
                info.bands.add(band);
            }
        }
        return info;
    }

    public static List<SubscriptionInfo> fromJSONArray(JSONArray array) {
        // The list can be shorter than the array: [{"id":1}, 5] gives one subscription, because 5
        // is not an object.
        List<SubscriptionInfo> list = new ArrayList<SubscriptionInfo>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(fromJSON(json));
            }
        }
        return list;
    }

    /**
     * A null list throws NullPointerException; the order of the list is kept.
     */
    public static JSONArray toJSONArray(List<SubscriptionInfo> subscriptions) throws JSONException {
        JSONArray array = new JSONArray();
        for (SubscriptionInfo info : subscriptions) {
            array.put(info.toJSON());
        }
        return array;
    }
}
