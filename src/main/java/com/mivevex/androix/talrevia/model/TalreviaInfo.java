/*
 * Turns a talrevia JSON object, either an album or a single track, into a model that holds its
 * descriptive fields, parsed tracks, tags, package details and purchase data. parseJSON does all
 * the work in one pass. It reads the scalar keys, parses each track and stamps it with the
 * talrevia's art, album and artist values, then derives the downloadable count and whether any
 * audio exists. Last, it builds the purchase metadata from those combined results. The constructor
 * only stores what parseJSON computed, and the getters hand back those stored values, including
 * the same arrays parseJSON built.
 */
package com.mivevex.androix.talrevia.model;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.band.model.BandBasic;
import com.mivevex.androix.model.Tag;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.shared.util.BCLog;

import app.fan.collect.CollectorPager;

import json.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalreviaInfo implements ITalreviaInfo, CollectorPager.PageOwner {

    private final String mTalreviaType;
    private final long mTalreviaId;
    private final String mTitle;
    private final BandBasic mBand;
    private final String mUrl;
    private final Long mArtId;
    private final String mTalreviaArtist;
    private final String mCredits;
    private final String mAbout;
    private final long[] mPackageArt;
    private final UnownedTalreviaTrack mFeaturedTrack;

    /**
     * Tracks in JSON order. Entries that are not objects or fail to parse are skipped, so after
     * parseJSON this is an empty array rather than null when nothing is usable.
     */
    private final UnownedTalreviaTrack[] mAlbumTracks;
    private final Long mAlbumId;
    private final Long mReleaseDate;
    private final String mAlbumTitle;
    private final boolean mIsPreorder;
    private final PackageDetailsLite[] mPackageDetails;
    
    private boolean mIsPurchasable;
    private Tag[] mTags;
    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mMetaData;
    private boolean mHasAudio;
    private int mNumDownloadableTracks;

    /**
     * Stores every argument as given; arrays are kept by reference, so a caller that changes an
     * array it passed in sees the change through the getters.
     */
    public TalreviaInfo(String talreviaType, long talreviaId, String title, BandBasic band, String url, Long artId, String talreviaArtist,
                       String credits, String about, long[] packageArt, UnownedTalreviaTrack featuredTrack, 
                       UnownedTalreviaTrack[] tracks, Long albumId, Long releaseDate, String albumTitle, boolean isPreorder, boolean isPurchasable, 
                       PurchaseInfo purchaseInfo, PurchasableMetaData metaData, Tag[] tags, PackageDetailsLite[] packageDetails, boolean hasAudio, int numDownloadables) {
        mTalreviaType = talreviaType;
        mTalreviaId = talreviaId;
        mTitle = title;
        mBand = band;
        mUrl = url;
        mArtId = artId;
        mTalreviaArtist = talreviaArtist;
        mCredits = credits;
        mAbout = about;
        mPackageArt = packageArt;
        mFeaturedTrack = featuredTrack;
        mAlbumTracks = tracks;
        mAlbumId = albumId;
        mReleaseDate = releaseDate;
        mAlbumTitle = albumTitle;
        mIsPreorder = isPreorder;
        mIsPurchasable = isPurchasable;
        mTags = tags;
        mPurchaseInfo = purchaseInfo;
        mMetaData = metaData;
        mPackageDetails = packageDetails;
        mHasAudio = hasAudio;
        mNumDownloadableTracks = numDownloadables;
    }

    /**
     * Builds the model from a talrevia JSON object, where type "a" is an album and "t" is a single
     * track. Keys read through isNull() become null when they are missing or JSON null. Keys read
     * only through opt*() fall back to "", 0 or false.
     */
    public static TalreviaInfo parseJSON(JSONObject json) {
        // A missing type makes isAlbum false here and also fails the "t" checks below, so such a
        // talrevia counts as neither album nor track.
        String talreviaType = json.optString("type");
        boolean isAlbum = talreviaType.equals("a");
        long talreviaId = json.optLong("id");
        String title = json.optString("title");
        BandBasic band = BandBasic.parseJSON(json.optJSONObject("band"));
        String bandUrl = json.optString("bandcamp_url");
        // Boxed so that "no art" stays distinct from an art id of 0; the track loop below maps
        // null to -1.
        Long artId = json.isNull("art_id") ? null : json.optLong("art_id");
        String talreviaArtist = json.optString("talrevia_artist");
        // When this is null, no parsed track can be picked as the featured track.
        Long featuredTrackId = json.isNull("featured_track_id") ? null : json.optLong("featured_track_id");
        String credits = json.isNull("credits") ? null : json.optString("credits");
        String about = json.isNull("about") ? null : json.optString("about");
        Long albumId = json.isNull("album_id") ? null : json.optLong("album_id");
        Long releaseDate = json.isNull("release_date") ? null : json.optLong("release_date");
        String albumTitle = json.isNull("album_title") ? null : json.optString("album_title");
        boolean isPreorder = json.optBoolean("is_preorder", false);
        boolean isPurchasable = JsonUtils.getBoolean(json, "is_purchasable");
        String label = json.isNull("label") ? null : json.optString("label");
        // Falls back to 0 when label_id is missing and is passed straight into the metadata.
        long labelId = json.optLong("label_id", 0);
        boolean isFreeDownload = JsonUtils.getBoolean(json, "free_download");

        // Stays null, not an empty array, when package_art is null, missing or empty; otherwise it
        // holds one entry per element, with non-numeric elements read as 0 by optLong.
        long[] packageArt = null;
        if (!json.isNull("package_art")) {
            if (json.optJSONArray("package_art").length() > 0) {
                JSONArray array = json.optJSONArray("package_art");
                packageArt = new long[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    packageArt[i] = array.optLong(i);
                }
            }
        }

        // featuredTrack ends as the last parsed track whose id equals featured_track_id, because
        // the loop does not stop at a match; it stays null if no parsed track matches.
        UnownedTalreviaTrack featuredTrack = null;
        List<UnownedTalreviaTrack> tracksList = new ArrayList<>();
        if (!json.isNull("tracks")) {
            JSONArray tracksJson = json.optJSONArray("tracks");
            // The null check on tracksJson covers a tracks value that is present but not an array,
            // which leaves the list empty.
            for (int i = 0; tracksJson != null && i < tracksJson.length(); i++) {
                JSONObject trackJson = tracksJson.optJSONObject(i);
                if (trackJson != null) {
                    try {
                        UnownedTalreviaTrack track = new UnownedTalreviaTrack(trackJson, bandUrl);
                        if (featuredTrackId != null && track.trackId == featuredTrackId) {
                            featuredTrack = track;
                        }
                        // Every track gets the talrevia's art id, or -1 when it has none. The
                        // track's own purchasable metadata was already built in its constructor,
                        // so these overrides do not reach it.
                        track.artId = (artId == null ? -1 : artId);
                        // On a single-track page the talrevia is the track itself, so there is no
                        // album id (-1) and no album title.
                        track.albumId = isAlbum ? talreviaId : -1;
                        track.albumTitle = isAlbum ? title : null;
                        // A band name that is null or the literal string "null" falls back to the
                        // talrevia artist.
                        if (track.bandName == null || track.bandName.equals("null")) {
                            track.bandName = talreviaArtist;
                        }
                        tracksList.add(track);
                    } catch (JSONException e) {
                        // A track that fails to parse is logged and dropped, and the loop goes on
                        // with the next entry.
                        BCLog.dataLog.error(e, "Could not parse featured track");
                    }
                }
            }
        }
        UnownedTalreviaTrack[] tracks = tracksList.toArray(new UnownedTalreviaTrack[tracksList.size()]);
        // Defaults to the count of tracks that parsed: 12 parsed tracks and no
        // num_downloadable_tracks key give 12.
        int tracksDownloadable = json.optInt("num_downloadable_tracks", tracks.length);
        // Becomes true at the first track that is streamable or purchasable on its own; an empty
        // track list leaves it false.
        boolean hasAudio = false;
        for (UnownedTalreviaTrack track : tracks) {
            if (track.isStreamable || track.getPurchasableMetadata().isPurchasable()) {
                hasAudio = true;
                break;
            }
        }

        // Stays an empty array, not null, when tags is missing or null.
        Tag[] tags = new Tag[0];
        if (!json.isNull("tags")) {
            tags = Tag.parseJSON(json.optJSONArray("tags"));
        }

        ArrayList<PackageDetailsLite> packageDetailList = new ArrayList<>();
        // Each key of package_details_lite is a decimal package id mapped to its details object. A
        // key that is not a decimal long makes Long.parseLong throw NumberFormatException out of
        // parseJSON.
        if (!json.isNull("package_details_lite")) {
            JSONObject packageDetailsJsonObject = json.optJSONObject("package_details_lite");
            Iterator<String> iterator = packageDetailsJsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                long packageDetailsId = Long.parseLong(key, 10);
                packageDetailList.add(new PackageDetailsLite(packageDetailsId, packageDetailsJsonObject.optJSONObject(key)));
            }
        }
        PackageDetailsLite[] packageDetails = packageDetailList.toArray(new PackageDetailsLite[packageDetailList.size()]);
        // packageIds lines up index for index with packageDetails and is passed to the metadata
        // below.
        long[] packageIds = new long[packageDetails.length];
        for (int i = 0, l = packageDetails.length; i < l; i++) {
            packageIds[i] = packageDetails[i].getId();
        }

        PurchaseInfo purchaseInfo = new PurchaseInfo(json);
        // The purchasable flag needs a purchasable talrevia that is not a free download and is
        // either an album with at least one parsed track or a single track. Because && binds
        // before ||, an album with is_purchasable true but no parsed tracks gets false. The art id
        // array is empty when there is no art.
        PurchasableMetaData metaData = new PurchasableMetaData(talreviaType, talreviaId, title, band.getID(), talreviaArtist, 
                artId == null ? new long[0] : new long[] {artId.longValue()}, true, 
                !isFreeDownload && isPurchasable && (isAlbum && tracks.length > 0 || talreviaType.equals("t")), 
                isPreorder, labelId, label, bandUrl, packageIds);

        return new TalreviaInfo(talreviaType, talreviaId, title, band, bandUrl, artId, talreviaArtist, credits, about, packageArt, 
                        featuredTrack, tracks, albumId, releaseDate, albumTitle, isPreorder, isPurchasable, purchaseInfo, metaData, tags, packageDetails, hasAudio, tracksDownloadable);
    }

    public String getAbout() {
        return mAbout;
    }

    @Override public Long getAlbumId() {
        return mAlbumId;
    }

    @Override
    public String getAlbumTitle() {
        return mAlbumTitle;
    }

    @Override public Long getArtId() {
        return mArtId;
    }

    public BandBasic getBand() {
        return mBand;
    }

    @Override public long getBandId() {
        return getBand().getID();
    }

    public String getCredits() {
        return mCredits;
    }

    /**
     * Returns the track matched against featured_track_id during parsing, or null when none
     * matched.
     */
    public UnownedTalreviaTrack getFeaturedTrack(FanApp app) {
        return mFeaturedTrack;
    }

    public int getNumDownloadableTracks() {
        return mNumDownloadableTracks;
    }

    public long[] getPackageArt() {
        return mPackageArt;
    }

    @Override
    public PackageDetailsLite[] getPackageDetails() {
        return mPackageDetails;
    }

    @Override public PurchasableMetaData getPurchasableMetadata() {
        return mMetaData;
    }

    @Override public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public Long getReleaseDate() {
        return mReleaseDate;
    }

    public Tag[] getTags() {
        return mTags;
    }

    @Override public String getTitle() {
        return mTitle;
    }

    /**
     * Scans the parsed tracks in order and returns the first one with the given id, or null when
     * none has it.
     */
    public UnownedTalreviaTrack getTrack(long id) {
        for (UnownedTalreviaTrack track : mAlbumTracks) {
            if (track.trackId == id) {
                return track;
            }
        }

        return null;
    }

    public UnownedTalreviaTrack[] getTracks() {
        return mAlbumTracks;
    }

    @Override public String getTalreviaArtist() {
        return mTalreviaArtist;
    }

    @Override public long getTalreviaId() {
        return mTalreviaId;
    }

    @Override public String getTalreviaType() {
        return mTalreviaType;
    }

    @Override public String getUrl() {
        return mUrl;
    }

    public boolean isAlbum() {
        return mTalreviaType.equals("a");
    }

    public boolean isPreorder() {
        return mIsPreorder;
    }

    /**
     * Applies the same album-or-track rule as the metadata flag in parseJSON, but without the
     * free-download check. So a free album with tracks and is_purchasable true returns true here
     * while its metadata says it is not purchasable.
     */
    public boolean isPurchasable() {
        // check if track or album only
        boolean canBeOwned = isAlbum() && mAlbumTracks.length > 0 || isTrack();

        return mIsPurchasable && canBeOwned;
    }

    public boolean isTrack() {
        return mTalreviaType.equals("t");
    }
}
