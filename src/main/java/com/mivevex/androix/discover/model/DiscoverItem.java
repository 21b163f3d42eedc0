/*
 * Parses one discover result entry from JSON into an immutable record of the item, its band and
 * art IDs, a built page URL, the featured track and the title and artist, keeping the results set
 * ID it came from. Required fields are read with throwing getters, so a malformed entry fails the
 * whole constructor with JSONException. Optional IDs fall back to -1. Only score and the
 * searchable text fields can be changed after construction, and the getters expose these values
 * with several fixed null or false answers.
 */
package com.mivevex.androix.discover.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverItem {
    /**
     * The spec ID of the DiscoverResults set that created this item.
     */
    public final long resultsID;

    // scoring data
    public int score;
    /**
     * Not set by the constructor; they stay null until assigned elsewhere.
     */
    public String searchableTitle;
    public String searchableArtist;


    // item details
    public final String itemType;
    public final long   itemID;

    public final long bandID;
    public final long artID;
    public final long bioImageID;
    public final String genreText;
    public final String pageUrl;

    public final long featuredTrackID;
    public final float featuredTrackDuration;
    public final String featuredTrackTitle;
    public final String featuredTrackUrl;

    public final String title;
    public final String artist;

    /**
     * Score, type and ID are required, and getInt or getLong throws when they are absent or not
     * numeric.
     */
    public DiscoverItem(long resultsID, JSONObject json) throws JSONException {
        this.resultsID = resultsID;
        
        score      = json.getInt("score");
        itemType   = json.getString("type");
        itemID     = json.getLong("id");

        // -1 marks an absent band, art or bio image ID.
        bandID     = json.optLong("band_id", -1);
        artID      = json.optLong("art_id", -1);
        bioImageID = json.optLong("bio_image", -1);
        // Null both when the key is missing and when it holds JSON null.
        genreText  = json.isNull("genre_text") ? null : json.getString("genre_text");

        // page url
        boolean customDomainVerified = false;
        // url_hints is required; custom_domain_verified counts only when it is present and equal
        // to 1.
        JSONObject urlHints = json.getJSONObject("url_hints");
        if (!urlHints.isNull("custom_domain_verified"))
            customDomainVerified = urlHints.getInt("custom_domain_verified") == 1;
        pageUrl = "http://"
                + (customDomainVerified ? urlHints.getString("custom_domain") :
                    urlHints.getString("subdomain") + ".mivevex.com")
                + "/" + (urlHints.getString("item_type").equals("a") ? "album" : "track")
                + "/" + urlHints.getString("slug");

        // featured track
        JSONObject ft  = json.getJSONObject("featured_track");
        if (ft == null)
            throw new JSONException("missing featured track");
        // Duration is stored as float, narrowed from the parsed double.
        featuredTrackID       = ft.getLong("id");
        featuredTrackDuration = (float) ft.getDouble("duration");
        featuredTrackTitle    = ft.getString("title");
        // The stream URL must be under the "mp3-128" key of the file object, or parsing fails.
        featuredTrackUrl      = ft.getJSONObject("file").getString("mp3-128");

        // title + artist
        if (json.isNull("primary_text"))
            throw new JSONException("missing track title");
        // The explicit null checks make a JSON null title or artist fail instead of being read as
        // a string.
        title  = json.getString("primary_text");
        if (json.isNull("secondary_text"))
            throw new JSONException("missing track artist");
        artist = json.getString("secondary_text");
    }

    /**
     * Joins type and ID with no separator, so type "t" and ID 12 give "t12".
     */
    public String tag()      { return itemType + itemID; }
    public String getName()  { return title; }
    public String getURL()   { return pageUrl; }
    public long getId()      { return itemID; }
    public long getBandId()  { return bandID; }
    public int getScore()    { return score; }
    /**
     * Autoboxes the stored value, so a missing art ID comes back as -1, not null.
     */
    public Long getArtId()   { return artID; }

    public Long getAlbumId() { return null; }

    public String getUsername()  { return null; }


    public Long getImageId() { return null; }

    public boolean isFollowing() { return false; }
    public boolean isLabel() { return false; }
    public String getBandName() { return artist; }
    public String getLocation() { return null; }
}
