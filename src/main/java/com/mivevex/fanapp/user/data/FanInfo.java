/*
 * Holds the logged-in fan's identity, subscriptions and optional band service as read-only values,
 * and writes the band service back to JSON. BandService.toJSON nests Band.toJSON, which turns each
 * Site into a title/url object. Unset optional values are either left out as keys or written as
 * JSON null, depending on the key.
 */
package com.mivevex.fanapp.user.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The logged-in fan as the bootstrap and newness responses describe them ("fan_info").
 */
public class FanInfo {
    private long fanID;
    private String name;
    private String username;
    /**
     * Boxed so a missing image stays null instead of becoming 0.
     */
    private Long imageID;
    private String primaryEmail;
    private boolean isPrivate;
    private List<SubscriptionInfo> subscriptions;
    private BandService bandService;

    public long getID() {
        return fanID;
    }

    /** The fan's name, or the username when no name is set. */
    public String getDisplayName() {
        // An empty name falls back as well, so name "" gives the username; if both are unset the
        // result is null.
        return name != null && !name.isEmpty() ? name : username;
    }

    public String getUsername() {
        return username;
    }

    /** Null when the fan has no image. */
    public Long getImageID() {
        return imageID;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Returned as stored and may be null, unlike Band.getSites, which falls back to an empty list.
     */
    public List<SubscriptionInfo> getSubscriptions() {
        return subscriptions;
    }

    /** The band the fan runs a subscription service for, or null. */
    public BandService getBandService() {
        return bandService;
    }

    public static class BandService {
        private long bandID;
        private long serviceId;
        /**
         * Boxed; toJSON leaves "new_date" out when this is null.
         */
        private Long newDate;
        private int serviceCount;
        private Band bandInfo;

        public long getBandID() {
            return bandID;
        }

        public long getServiceId() {
            return serviceId;
        }

        public Long getNewDate() {
            return newDate;
        }

        public int getServiceCount() {
            return serviceCount;
        }

        public Band getBandInfo() {
            return bandInfo;
        }

        /**
         * The cached form, in the keys BandServiceInfo.fromJSON and BandFull.parseJSON read.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("band_id", bandID);
            json.put("service_id", serviceId);
            // Optional values are omitted rather than written as JSON null, so a reader of the
            // cache finds these keys missing.
            if (newDate != null) {
                json.put("new_date", newDate);
            }
            json.put("service_count", serviceCount);
            if (bandInfo != null) {
                json.put("band_info", bandInfo.toJSON());
            }
            return json;
        }

        public static class Band {
            private long id;
            private String name;
            private String bio;
            private Long imageID;
            private Long headerImageID;
            private String bandcampUrl;
            private String location;
            private List<Site> sites;
            private Map<String, String> navbarTitles;

            public long getID() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getBio() {
                return bio;
            }

            public Long getImageID() {
                return imageID;
            }

            public Long getHeaderImageID() {
                return headerImageID;
            }

            public String getBandcampUrl() {
                return bandcampUrl;
            }

            public String getLocation() {
                return location;
            }

            public List<Site> getSites() {
                // Never null: a missing list gives a new empty list each call, so adding to it
                // does not change this band.
                return sites != null ? sites : new ArrayList<Site>();
            }

            public Map<String, String> getNavbarTitles() {
                return navbarTitles;
            }

            /**
             * Writes bio and location as explicit JSON null when unset, but leaves out the image
             * ids and navbar titles. The "sites" key is always present, as [] when there are none.
             */
            JSONObject toJSON() throws JSONException {
                JSONObject json = new JSONObject();
                json.put("id", id);
                // org.json's put drops the key for a null value, so an unset name or bandcamp url
                // leaves no key at all.
                json.put("name", name);
                json.put("bio", bio != null ? bio : JSONObject.NULL);
                if (imageID != null) {
                    json.put("image_id", imageID);
                }
                if (headerImageID != null) {
                    json.put("header_image_id", headerImageID);
                }
                json.put("bandcamp_url", bandcampUrl);
                json.put("location", location != null ? location : JSONObject.NULL);
                JSONArray sitesJson = new JSONArray();
                for (Site site : getSites()) {
                    // Each site becomes {"title": ..., "url": ...}; put returns the same object,
                    // which lets the calls chain.
                    sitesJson.put(new JSONObject().put("title", site.title).put("url", site.url));
                }
                json.put("sites", sitesJson);
                if (navbarTitles != null) {
                    // Copies the map's entries into a nested JSON object.
                    json.put("navbar_titles", new JSONObject(navbarTitles));
                }
                return json;
            }
        }

        public static class Site {
            private String title;
            private String url;

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
