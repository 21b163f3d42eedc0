/*
 * Holds one discover filter (genre, tag, city location or geoname, and format) and converts it
 * between its forms: request maps, the older model, feed JSON, a comma key and API parameters.
 * Each constructor fills the fields, and null fields are read back as defaults ("all" for genre
 * and format, "0" for location and geoname) by equals and hashCode. Edits go through setValue,
 * which keeps genre and tag consistent and lets only one of location and geoname be set. getName
 * builds a label joined by hair-space slashes, and postProcessFollowText later finds those slashes
 * and styles them.
 */
package com.mivevex.androix.discover.model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.discover.DiscoverController;
import com.mivevex.fanapp.discover.data.DiscoverArgs;
import com.mivevex.fanapp.discover.data.GenreColors;
import com.mivevex.shared.util.BCLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import services.AppServices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of what to discover.
 */
public class DiscoverSpec extends FollowController.DefaultFollowable implements Serializable {

    /**
     * Reference to controller
     */
    DiscoverController controller;

    private static final BCLog log = BCLog.dataLog;

    /**
     * Only the old-model and JSON constructors take this from their source; every other
     * constructor sets -1. It is written back into the feed JSON.
     */
    private final int mGenreId;
    /**
     * Unassigned ids are 0 from the no-arg constructor and -1 from the copy, DiscoverArgs and tag
     * constructors; setID warns only when replacing another value.
     */
    private long mId;
    /**
     * Slug value of the top-level/genre UI level of discover for the main genre filter. This is
     * one of:
     * <ul>
     * <li>genre slug (eg, "electronic")
     * <li>"all" to indicate no genre filter
     * <li>any other slug - this is the case for custom genres
     * </ul>
     */

    public String mGenre;
    /**
     * Slug of specific genre filter value shown in UI - the second-level or facet selection for
     * genre. If {@code null} no facet is selected.
     */
    public String mTag;
    /**
     * Location string; "0" means no location filter.
     */
    public String mLocation;
    /**
     * Null means no geoname; the old-model and JSON constructors turn "0" into null, and setValue
     * clears this whenever mLocation is set.
     */
    public String mGeonameId;
    /**
     * The value of the "f" (format) argument (eg, vinyl, cd, etc). A value of
     * "all" is used to indicate no format filter.
     */
    public String mFormat;
    /**
     * Boxed so that null can mean the follow state is unknown, as set by the no-arg, copy and tag
     * constructors and by fromKey.
     */
    private Boolean mIsFollowed;
    /**
     * Set only by the old-model and JSON constructors (lowercased in the JSON one) and written
     * back only by buildFeedJSON.
     */
    private String mGeonameName;

    public DiscoverSpec() {
        mId = 0;
        mGenre = "all";
        this.mGenreId = -1;
        mTag = null;
        mLocation = "0";
        mGeonameId = null;
        mFormat = "all";
        mIsFollowed = null;
    }

    /**
     * Fields that no branch assigns stay null. For example, {g:"rock", u:"punk"} first sets genre
     * and tag to "rock" via setValue("g"), then tag to "punk"; {u:"punk"} alone becomes a plain
     * tag with a null genre.
     */
    public DiscoverSpec(long id, Map<String,String> args, Boolean isFollowed) {
        mId = id;

        String tagValue = args.get("t");
        //Do t first because it crowds out u.
        if(tagValue != null && !tagValue.isEmpty()) {
            setValue("t", tagValue);
        } else {
            //Only do g and u if we don't already have a t value.
            String u = args.get("u");
            String g = args.get("g");
            if(g != null && !g.isEmpty()) {
                setValue("g" , g);
                //Only add u if we had a g value
                if(u != null && !u.isEmpty()) {
                    setValue("u", u);
                }
            } else if (u != null && !u.isEmpty()) {
                    //We don't have a g value, treat u value as if it was a t value.
                    log.warn("Missing genre for subgenre, treating as plain tag", u);
                    setValue("t", u);

            }
        }
        mGenreId = -1;
        // Null when "f" is absent, which equals and hasFormat treat like "all".
        mFormat = args.get("f");

        // Without "l", mLocation stays null, which equals and hasLocation treat like "0".
        String l = args.get("l");
        if(l != null && !l.isEmpty())
            mLocation = l;
        mIsFollowed = isFollowed;
    }

    /**
     * Copies the filter fields and follow state but not the id, genre id or geoname name; a null
     * source yields the defaults.
     */
    public DiscoverSpec(DiscoverSpec other) {
        mId = -1;
        mGenre = "all";
        mTag = null;
        mLocation = "0";
        mGeonameId = null;
        mFormat = "all";
        mIsFollowed = null;
        if (other != null) {
            mGenre = other.mGenre;
            mTag = other.mTag;
            mLocation = other.mLocation;
            mGeonameId = other.mGeonameId;
            mFormat = other.mFormat;
            mIsFollowed = other.mIsFollowed;
        }
        mGenreId=-1;
    }

    /**
     * mLocation and mIsFollowed are never assigned here, so they stay null; a null args leaves
     * every filter field null.
     */
    public DiscoverSpec(DiscoverArgs args) {
        mId = -1;
        if (args != null) {
            this.mGenre = args.getGenre();
            this.mTag = args.getTag();
            this.mGeonameId = args.getGeoname();
            this.mFormat = args.getFormat();
        }
        mGenreId=-1;
    }

    /**
     * Convert from old discover model to the new one.
     *
     * @param old Old DiscoverSpec
     */
    @Deprecated
    public DiscoverSpec(com.mivevex.fanapp.discover.data.DiscoverSpec old) {
        mId = old.getID();
        mGenre = old.getGenreNormName();
        mTag = old.getTagName();
        mGenreId = old.getGenreID(); // Genre id denotes if we actually are in a genre.

        // No genre and no tag means "all". A tag with a positive genre id takes the genre that the
        // controller maps it to, or keeps a null genre if there is none. A stored "all" alongside
        // a tag becomes null so that the tag stands alone.
        if (mGenre == null) {
            if (mTag == null) {
                mGenre = "all";
            } else if (mGenreId > 0) {
                if(DiscoverController.getGenreForTag(mTag) != null) {
                    mGenre = DiscoverController.getGenreForTag(mTag);
                }
            }
        } else if (mGenre.equals("all") && mTag != null) {
            mGenre = null;
        }
        mLocation = "0";
        // "0" from the old model means no geoname and becomes null.
        mGeonameId = String.valueOf(old.getGeonameID());
        mGeonameId = "0".equals(mGeonameId) ? null : mGeonameId;
        mGeonameName = old.getGeonameName();
        if (mGeonameId != null) {
            // Registers the lowercased name under "gn" so getName can later show it for this id.
            DiscoverController.putDisplayName("gn", mGeonameId, old.getGeonameName().toLowerCase(Locale.US));
        }
        mFormat = old.getFormat();
        // Specs converted from saved models are taken as followed.
        mIsFollowed = true;
    }

    public DiscoverSpec(String tag) {
        mId = -1;
        mGenre = null;
        mTag = tag;
        mGenreId=-1;

        mLocation = "0";
        mGeonameId = null;

        mFormat = "all";

        mIsFollowed = null;

        // Moves the tag into the genre slot when the controller knows it as a genre.
        normalize();
    }

    public DiscoverSpec(JSONObject discoverSpec) {
        mId = discoverSpec.optLong("spec_id", -1);
        // Missing or JSON-null keys give the defaults, matching buildFeedJSON, which drops those
        // keys by putting null.
        mGenre = discoverSpec.isNull("genre_norm_name") ? "all" : discoverSpec.optString("genre_norm_name");
        mTag = discoverSpec.isNull("tag_name") ? null : discoverSpec.optString("tag_name");
        // optInt yields 0 for a missing key, so the tag-to-genre lookup below only runs for a
        // positive stored id.
        mGenreId = discoverSpec.optInt("genre_id");
        // Genre id denotes if we actually are in a genre.
        if (mTag != null && mGenreId > 0 && DiscoverController.getGenreForTag(mTag) != null) {
            mGenre = DiscoverController.getGenreForTag(mTag);
        } else if (mTag != null && mGenre.equals("all")){
            mGenre = null;
        }

        mLocation = "0";
        mGeonameId = discoverSpec.isNull("geoname_id") ? null : discoverSpec.optString("geoname_id");
        mGeonameId = "0".equals(mGeonameId) ? null : mGeonameId;
        mGeonameName = discoverSpec.optString("geoname_name").toLowerCase(Locale.US);

        if (mGeonameId != null) {
            DiscoverController.putDisplayName("gn", mGeonameId, discoverSpec.optString("geoname_name").toLowerCase(Locale.US));
        }

        // Like the old-model constructor, a spec read from the feed is marked followed.
        mFormat = discoverSpec.isNull("format") ? "all" : discoverSpec.optString("format");
        mIsFollowed = true;
    }

    /**
     * Parse a DiscoverSpec from its encoded key form. This string should be like a saved result from
     * {@link #toKey()}.
     *
     * @param key key string
     * @return Parsed DiscoverSpec
     */
    public static DiscoverSpec fromKey(String key) {
        // Starts from the defaults, so the parsed spec has id 0, genre id -1, and its follow state
        // unknown.
        DiscoverSpec spec = new DiscoverSpec();

        // Mirrors toKey, which joins fields with commas and writes null fields as the literal
        // "null". Each token is mapped back to null.
        String[] tokens = key.split(",", -1);
        if (tokens.length < 5) {
            log.warn("Bad DiscoverSpec key (wrong number of split arguments):", key);
        }

        // Example: "rock,punk,0,null,all" gives genre rock, tag punk, location "0", no geoname,
        // format all.
        spec.mGenre = tokens[0].equals("null") ? null : tokens[0];
        spec.mTag = tokens[1].equals("null") ? null : tokens[1];
        spec.mLocation = tokens[2].equals("null") ? null : tokens[2];
        spec.mGeonameId = tokens[3].equals("null") ? null : tokens[3];
        spec.mFormat = tokens[4].equals("null") ? null : tokens[4];
        spec.mIsFollowed = null;

        return spec;
    }

    /**
     * Builds the feed JSON form. It has to match what is parsed in
     * {@link #DiscoverSpec(JSONObject)}
     */
    public JSONObject buildFeedJSON() throws JSONException {
        // mLocation is not written; the JSON constructor always resets it to "0". Putting null
        // removes the key, so "all" genre or format is read back through isNull as "all".
        JSONObject homeSpec = new JSONObject();

        homeSpec.put("spec_id", mId);
        if ("all".equals(mGenre)) {
            homeSpec.put("genre_norm_name", null);
        } else {
            homeSpec.put("genre_norm_name", mGenre);
        }
        homeSpec.put("tag_name", mTag);
        homeSpec.put("genre_id", mGenreId);
        homeSpec.put("geoname_id", mGeonameId);
        homeSpec.put("geoname_name", mGeonameName);
        if ("all".equals(mFormat)) {
            homeSpec.put("format", null);
        } else {
            homeSpec.put("format", mFormat);
        }

        return homeSpec;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares genre, tag, location, geoname and format. Id and follow state never
        // affect it, and a null field equals its default.
        if(o instanceof DiscoverSpec) {
            DiscoverSpec other = (DiscoverSpec) o;
            // Tags are compared as-is, so a null tag differs from any non-null one.
            return orDefault(mGenre, "all").equals(orDefault(other.mGenre, "all"))
                    && TextUtils.equals(mTag, other.mTag)
                    && orDefault(mLocation, "0").equals(orDefault(other.mLocation, "0"))
                    && orDefault(mGeonameId, "0").equals(orDefault(other.mGeonameId, "0"))
                    && orDefault(mFormat, "all").equals(orDefault(other.mFormat, "all"));
        } else
            return super.equals(o);
    }

    private static String orDefault(String value, String def) {
        return value != null ? value : def;
    }

    /**
     * Follow state is handled by the app-wide follow controller.
     */
    @Override
    public FollowController<FollowController.Followable> getController() {
        return AppServices.getFollowController();
    }

    @Override
    public long getID() {
        return mId;
    }

    @Override
    public CharSequence getName() {
        StringBuilder result = new StringBuilder(5);
        boolean anyGenre = false;
        boolean hasLocation = false;
        boolean hasFormat = false;

        // "custom" and "all" are placeholders, not names to show.
        if(mGenre != null && !mGenre.equals("custom") && !mGenre.equals("all")) {
            anyGenre = true;
            result.append(DiscoverController.getDisplayName("t", mGenre));
        }
        // A tag equal to the genre is skipped, since setValue("g") copies the genre into the tag.
        if (!TextUtils.isEmpty(mTag) && !mTag.equals("null") &&
                !mTag.equals("all") && !mTag.equals(mGenre)) {
            if (anyGenre)
                result.append("\u200A/\u200A");
            result.append(DiscoverController.getDisplayName("t", mTag));
            anyGenre = true;
        }
        // A city location wins over a geoname when both are set.
        if (mLocation != null && !mLocation.equals("0")) {
            if (result.length() > 0)
                result.append("\u200A/\u200A");
            result.append(DiscoverController.getDisplayName("l", mLocation));
            hasLocation = true;
        } else if (mGeonameId != null && !mGeonameId.equals("0")) {
            if (result.length() > 0)
                result.append("\u200A/\u200A");
            result.append(DiscoverController.getDisplayName("gn", mGeonameId));
            hasLocation = true;
        }
        if (mFormat != null && !mFormat.isEmpty() && !mFormat.equals("all")){
            if (result.length() > 0)
                result.append("\u200A/\u200A");
            result.append(DiscoverController.getDisplayName("f", mFormat));
            hasFormat = true;
        }

        String specStr = result.toString();

        // The prefix is added only when there is no genre or tag and exactly one of location and
        // format.
        if (!anyGenre && ((hasFormat && !hasLocation) || (hasLocation && !hasFormat))) {
            String prefix = "best selling\u200A/\u200A";
            return prefix + specStr;
        } else {
            return specStr;
        }
    }

    /**
     * "t" falls back to the genre when there is no tag; an unknown key returns null.
     */
    public CharSequence getValue(String key) {
        if (key.equals("g"))
            return mGenre;
        else if (key.equals("u"))
            return mTag;
        else if (key.equals("t")) {
            if (mTag == null)
                return mGenre;
            else
                return mTag;
        } else if (key.equals("f"))
            return mFormat;
        else if (key.equals("l"))
            return mLocation;
        else if (key.equals("gn"))
            return mGeonameId;
        else
            return null;
    }

    public boolean hasFormat() {
        return mFormat != null && !mFormat.equals("all");
    }

    public boolean hasGenre() {
        return mGenre != null && !mGenre.equals("all");
    }

    public boolean hasGeoname() {
        return mGeonameId != null && !mGeonameId.equals("");
    }

    public boolean hasLocation() {
        return mLocation != null && !mLocation.equals("0");
    }

    /**
     * Any non-null tag counts, including one that only mirrors the genre.
     */
    public boolean hasTag() {
        return (mTag != null);
    }

    @Override
    public int hashCode() {
        // Nulls are replaced by the same defaults that equals uses, so equal specs build the same
        // string and the same hash.
        String genreString = mGenre != null ? mGenre : "all";
        String locationString = mLocation != null ? mLocation : "0";
        String geoString = mGeonameId != null ? mGeonameId : "0";
        String formatString = mFormat != null ? mFormat : "all";
        // A null tag is formatted as the text "null".
        String cat = String.format("%s%s%s%s%s", genreString, mTag, locationString, geoString, formatString);
        int hash = 0;

        Character ch;
        int mult = 63689;
        int plus = 378551;
        // The multiplier is itself multiplied by 378551 after each character, with int overflow
        // wrapping. For "ab": hash becomes 97, then 97 * (63689 * 378551) + 98.
        for (int i = 0; i < cat.length(); i++) {
            ch = cat.charAt(i);
            hash = hash * mult + ch;
            mult *= plus;
        }

        return hash;
    }

    /**
     * True when any single filter is set.
     */
    public boolean isFollowable() {
        return (hasGenre() || hasTag() || hasFormat() || hasLocation() || hasGeoname());
    }

    public Boolean isFollowed() {
        return mIsFollowed;
    }

    /**
     * Only applies to a bare tag with no genre.
     */
    public void normalize() {
        if (mGenre == null && mTag != null && DiscoverController.isGenre(mTag)) {
            mGenre = mTag;
            mTag = null;
        }
    }

    @Override
    public void postProcessFollowText(Spannable spannable) {
        log.debug("postprocessing \"", spannable.toString(), "\"");

        // Find the positions of the "/" separators
        ArrayList<Integer> barLocations = new ArrayList<>();
        String text = spannable.toString();
        for (int i=1; i < text.length()-1; i++) {
            if (text.charAt(i - 1) == '\u200A' &&
                    text.charAt(i) == '/' &&
                    text.charAt(i + 1) == '\u200A') {
                barLocations.add(i);
            }
        }
        for (int i : barLocations) {
            // Every separator gets the genre's colour and bold type on the slash character alone.
            ForegroundColorSpan span = new ForegroundColorSpan(GenreColors.lookup(mGenre, 'f'));
            spannable.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            StyleSpan bSpan = new StyleSpan(Typeface.BOLD);
            spannable.setSpan(bSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setID(long id) {
        // -1 and 0 both mean not yet assigned, so replacing them is silent.
        if (mId != -1 && mId != 0)
            log.warn("DiscoverSpec: unexpectedly changing assigned ID from", mId, "to", id);
        mId = id;
    }

    public void setIsFollowed(boolean isFollowed) {
        mIsFollowed = isFollowed;
    }

    /**
     * A null value is stored as an empty string. "g" also copies the genre into the tag unless it
     * is "all", which clears the tag. "t" stores a genre-valued tag as the genre, and otherwise as
     * a custom tag with a null genre. "l" and "gn" each clear the other. An unknown key throws.
     */
    public void setValue(String key, CharSequence newValue) {
        if (newValue == null)
            newValue = "";
        if (key.equals("g")) {
            mGenre = newValue.toString();
            if (mGenre.equals("all"))
                mTag = null;
            else
                mTag = newValue.toString();
        } else if (key.equals("u")) {
            mTag = newValue.toString();
            if(mGenre == null || mGenre.isEmpty()) {
                log.warn("Unexpected missing genre setting subgenre:", newValue.toString());
            }
        } else if (key.equals("t")) {
            if (DiscoverController.isGenre(newValue.toString())) {
                log.warn("Unexpected main genre value setting custom tag:", newValue.toString());
                mGenre = newValue.toString();
                mTag = null;

            } else {
                mGenre = null;
                mTag = newValue.toString();
            }
        } else if (key.equals("f"))
            mFormat = newValue.toString();
        else if (key.equals("l")) {
            mGeonameId = null;
            mLocation = newValue.toString();
        } else if (key.equals("gn")) {
            mLocation = null;
            mGeonameId = newValue.toString();
        } else
            throw new RuntimeException("DiscoverSpec: setting bad key " + key + " value " + newValue);
    }

    public boolean shouldShowFormats() {
        return mFormat != null && !mFormat.equals("all");
    }

    /**
     * True when either a city location or a geoname is set.
     */
    public boolean shouldShowLocations() {
        return (mLocation != null && !mLocation.equals("0")) ||
                (mGeonameId != null && !mGeonameId.equals("0"));
    }

    /**
     * Convert to loose params to use with api parameters
     */
    public Map<String, String> toArgs(Context context) {
        Map<String, String> args = new HashMap<>(5);

        // Every request asks for the "top" sort.
        args.put("s", "top");

        // Now define "t" and "g".
        DiscoverController controller = AppServices.getDiscoverController();
        // A known tag goes out as "t"; an unknown tag equal to the genre goes out as "g", and any
        // other as "t".
        if(mTag != null) {
            if(controller.isTag(mTag)) {
                args.put("t", mTag);
            } else if (mTag.equals(mGenre)) {
                args.put("g", mTag);
            }else {
                args.put("t", mTag);
            }
        }
        // The genre is written last, so it overwrites any "g" set from the tag; a genre of "all"
        // is sent as is.
        if (mGenre != null)
            args.put("g", mGenre);
        // A geoname is sent in place of a location when both are set; either one adds emulate_loc.
        if (mGeonameId != null) {
            args.put("gn", mGeonameId);
            args.put("emulate_loc", "true");
        } else if (mLocation != null) {
            args.put("l", mLocation);
            args.put("emulate_loc", "true");
        }
        if (mFormat != null)
            args.put("f", mFormat);

        return args;
    }

    /**
     * Null fields are written as "null", and fromKey maps them back. The id, genre id and follow
     * state are not part of the key.
     */
    public String toKey() {
        return mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mFormat;
    }

    @Override
    public String toString() {
        return mId + "," + mGenre + "," + mTag + "," + mLocation + "," + mGeonameId + "," + mGenre + "," + mFormat;
    }
}
