/*
 * Builds requests for editing a band's profile settings and image and for searching locations and
 * tags, and turns the server's settings error codes into a typed exception. Each request method
 * gets a request for one endpoint and response type from the shared API object, attaches a params
 * object and returns it. The settings and image calls also require authentication, while the three
 * search calls do not set that flag. After a failed call, mapGsonError passes the error code
 * through errorToType to yield a SettingsException, or null for codes it does not know. Public
 * static limits near the end state the allowed sizes of names, bios, sites, tags and photos.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;

public class SettingsModule {

    private final API mAPI;

    /**
     * Hides the shared EmptyResponse inside this class. A plain EmptyResponse here means this
     * nested type, so other responses name the outer type in full.
     */
    public static class EmptyResponse extends com.mivevex.shared.network.data.EmptyResponse {}

    /**
     * Arguments of updateSettings, built by the caller and passed in whole. Only the band ID is
     * fixed; every other field may be null, and mGenreID is a boxed Long so that null can stand
     * for no genre.
     */
    public static class UpdateSettingsParams {
        private final long mBandID;
        private String mName;
        private String mBio;
        private String mLocationText;
        private Long mGenreID;
        private String mTagsText;

        private String[] mSites;

        /**
         * Starts with every optional field null, so the setters fill in only what the caller wants
         * to send.
         */
        public UpdateSettingsParams(long bandID) {
            mBandID = bandID;
        }

        /**
         * A negative genreID means no genre is selected
         */
        public UpdateSettingsParams(long bandID,
                String name,
                String bio,
                String locationText,
                long genreID,
                String tagsText,
                String[] sites) {

            mBandID = bandID;
            mName = name;
            mBio = bio;
            mLocationText = locationText;
            // For example, genreID -1 becomes null while genreID 0 stays 0, so 0 is kept and sent
            // as a genre ID.
            mGenreID = genreID < 0 ? null : genreID;
            mTagsText = tagsText;
            mSites = sites;
        }

        /**
         * This constructor can use null as an empty genreID
         *
         */
        public UpdateSettingsParams(long bandID,
                String name,
                String bio,
                String locationText,
                Long genreID,
                String tagsText,
                String[] sites) {

            mBandID = bandID;
            mName = name;
            mBio = bio;
            mLocationText = locationText;
            // Stored as given, so a negative Long is kept here, unlike in the long overload and in
            // setGenreID.
            mGenreID = genreID;
            mTagsText = tagsText;
            mSites = sites;
        }

        public void setBio(String bio) {
            this.mBio = bio;
        }

        /**
         * Same rule as the long constructor: a negative value clears the genre. No setter takes
         * null directly.
         */
        public void setGenreID(long genreID) {
            mGenreID = genreID < 0 ? null : genreID;
        }

        public void setLocationText(String locationText) {
            this.mLocationText = locationText;
        }

        public void setName(String name) {
            this.mName = name;
        }

        /**
         * sites must not be null, because its length is read. An array longer than MAX_SITES only
         * logs a warning: with 6 sites the warning fires and all 6 are still stored.
         */
        public void setSites(String[] sites) {
            if (sites.length > MAX_SITES) {
                BCLog.uiLog.warn("UpdateSettingsParams: too many sites,", sites.length, " limit is", MAX_SITES);
            }

            this.mSites = sites;
        }

        public void setTagsText(String tagsText) {
            this.mTagsText = tagsText;
        }
    }


    /**
     * Reply to updateSettings; getResults returns the tags text from the reply, not a list.
     */
    public static class UpdateSettingsResponse extends com.mivevex.shared.network.data.EmptyResponse {
        private String mTagsText;

        public String getResults() {
            return mTagsText;
        }
    }

    /**
     * Shared params of locationSearch, locationLookup and tagSearch. A null query stays null, and
     * geocoderFallback is always true and goes out beside the query.
     */
    public static class TextQueryParams {
        private final CharSequence q;
        private final boolean geocoderFallback = true;

        private TextQueryParams(CharSequence query) {
            // Sent as plain text; typed text (an Editable) would otherwise go out as its fields.
            q = query == null ? null : query.toString();
        }
    }

    /**
     * Arguments of both set_band_image calls; which constructor runs decides whether an image is
     * set or cleared.
     */
    public static class SetProfileImageParams {

        private final long mBandID;

        private final String mID;
        private final String mHash;
        private final String mServer;
        private final String mName;

        // Unset profile image
        private SetProfileImageParams(long bandID) {
            mBandID = bandID;

            // ID "0" with a null hash, server and name is the unset form that deleteSolroLorImage
            // depends on.
            mID = "0";
            mHash = null;
            mServer = null;
            mName = null;
        }

        /**
         * Copies the four values of a finished upload. upload must not be null, since its getters
         * are called directly.
         */
        private SetProfileImageParams(long bandID, UploadModule.UploadResponse upload) {

            mBandID = bandID;

            mID = upload.getID();
            mHash = upload.getHash();
            mServer = upload.getServer();
            mName = upload.getName();
        }
    }

    public SettingsModule(API api) {
        mAPI = api;
    }

    /**
     * Uses the caller's params object as is; none of the limits below are checked here.
     */
    public GsonRequest<UpdateSettingsResponse> updateSettings(UpdateSettingsParams params) {
        GsonRequest<UpdateSettingsResponse> request = mAPI.createRequest("api/artistapp/2/update_band_settings", TypeToken.get(UpdateSettingsResponse.class));
        request.setParams(params);
        request.setRequiresAuth(true);
        return request;
    }

    /**
     * Client-side names for the settings error codes. The _0 to _4 suffixes give five variants per
     * tag or site error kind, the same count as MAX_TAGS and MAX_SITES.
     */
    public enum SettingsExceptionType {
        NameEmpty,
        NameTooLong,

        BioImageFileMissing,
        BioImageFileTooLarge,
        BioImageDimensionTooSmall,
        BioImageBadAspect,

        BioTextExternalDownload,
        BioTextExternalStore,
        BioTextTooLong,

        LocationEmpty,
        GenreIdBad,
        TagTooMany,

        TagTooLong_0,
        TagTooLong_1,
        TagTooLong_2,
        TagTooLong_3,
        TagTooLong_4,

        SiteTooMany,

        SiteTooLong_0,
        SiteTooLong_1,
        SiteTooLong_2,
        SiteTooLong_3,
        SiteTooLong_4,

        SiteBadFormat_0,
        SiteBadFormat_1,
        SiteBadFormat_2,
        SiteBadFormat_3,
        SiteBadFormat_4,

        SiteExternalDownload_0,
        SiteExternalDownload_1,
        SiteExternalDownload_2,
        SiteExternalDownload_3,
        SiteExternalDownload_4
        ;
    }

    /**
     * Holds one SettingsExceptionType. The constructor is private, and in this class only
     * mapGsonError creates one.
     */
    public static class SettingsException extends Exception {
        public final SettingsExceptionType type;

        private SettingsException(SettingsExceptionType type) {
            this.type = type;
        }

        public SettingsExceptionType getType() {
            return type;
        }
    }

    /**
     * The code must match exactly, including case. Three codes do not share their constant's name:
     * bioExternalDownload, bioExternalStore and bioTooLong map to the BioText constants. An
     * unknown code such as siteBadFormat_5 gives null, and a null code makes the string switch
     * throw NullPointerException.
     */
    public SettingsExceptionType errorToType(String error) {
        switch (error) {
            case "nameEmpty": return SettingsExceptionType.NameEmpty;
            case "nameTooLong": return SettingsExceptionType.NameTooLong;

            case "bioImageFileMissing": return SettingsExceptionType.BioImageFileMissing;
            case "bioImageFileTooLarge": return SettingsExceptionType.BioImageFileTooLarge;
            case "bioImageDimensionTooSmall": return SettingsExceptionType.BioImageDimensionTooSmall;
            case "bioImageBadAspect": return SettingsExceptionType.BioImageBadAspect;

            case "bioExternalDownload": return SettingsExceptionType.BioTextExternalDownload;
            case "bioExternalStore": return SettingsExceptionType.BioTextExternalStore;
            case "bioTooLong": return SettingsExceptionType.BioTextTooLong;

            case "locationEmpty": return SettingsExceptionType.LocationEmpty;
            case "genreIdBad": return SettingsExceptionType.GenreIdBad;
            case "tagTooMany": return SettingsExceptionType.TagTooMany;

            case "tagTooLong_0": return SettingsExceptionType.TagTooLong_0;
            case "tagTooLong_1": return SettingsExceptionType.TagTooLong_1;
            case "tagTooLong_2": return SettingsExceptionType.TagTooLong_2;
            case "tagTooLong_3": return SettingsExceptionType.TagTooLong_3;
            case "tagTooLong_4": return SettingsExceptionType.TagTooLong_4;

            case "siteTooMany": return SettingsExceptionType.SiteTooMany;

            case "siteTooLong_0": return SettingsExceptionType.SiteTooLong_0;
            case "siteTooLong_1": return SettingsExceptionType.SiteTooLong_1;
            case "siteTooLong_2": return SettingsExceptionType.SiteTooLong_2;
            case "siteTooLong_3": return SettingsExceptionType.SiteTooLong_3;
            case "siteTooLong_4": return SettingsExceptionType.SiteTooLong_4;

            case "siteBadFormat_0": return SettingsExceptionType.SiteBadFormat_0;
            case "siteBadFormat_1": return SettingsExceptionType.SiteBadFormat_1;
            case "siteBadFormat_2": return SettingsExceptionType.SiteBadFormat_2;
            case "siteBadFormat_3": return SettingsExceptionType.SiteBadFormat_3;
            case "siteBadFormat_4": return SettingsExceptionType.SiteBadFormat_4;

            case "siteExternalDownload_0": return SettingsExceptionType.SiteExternalDownload_0;
            case "siteExternalDownload_1": return SettingsExceptionType.SiteExternalDownload_1;
            case "siteExternalDownload_2": return SettingsExceptionType.SiteExternalDownload_2;
            case "siteExternalDownload_3": return SettingsExceptionType.SiteExternalDownload_3;
            case "siteExternalDownload_4": return SettingsExceptionType.SiteExternalDownload_4;

            default: return null;
        }
    }

    /**
     * Returns null when the code is not recognised, so callers must keep the original error for
     * that case rather than expect a SettingsException.
     */
    public SettingsException mapGsonError(GsonErrorResponseException error) {
        SettingsExceptionType type = errorToType(error.getErrorCode());
        if (type != null) return new SettingsException(type);
        return null;
    }

    /**
     * One tag match from tagSearch: getName returns mNormName and getFullName returns
     * mDisplayName.
     */
    public static class TagItem extends com.mivevex.shared.network.data.EmptyResponse {
        private final long mDisplayTagID;
        private String mNormName;
        private String mDisplayName;

        /**
         * No-argument form for building from parsed data; the final ID must be assigned, so it
         * starts at 0.
         */
        private TagItem() {
            mDisplayTagID = 0;
        }

        public TagItem(long displayTagID, String normName, String displayName) {
            mDisplayTagID = displayTagID;
            mNormName = normName;
            mDisplayName = displayName;
        }

        public String getFullName() {
            return mDisplayName;
        }

        public long getID() {
            return mDisplayTagID;
        }

        public String getName() {
            return mNormName;
        }
    }

    public static class TagSearchResponse extends com.mivevex.shared.network.data.EmptyResponse {
        private TagItem[] mMatches;

        public TagItem[] getResults() {
            return mMatches;
        }
    }

    public static class SetProfileImageResponse extends com.mivevex.shared.network.data.EmptyResponse {
        private ImageId mImageID;

        public ImageId getImageID() {
            return mImageID;
        }
    }


    /**
     * These limits are public and not final, so any code can reassign them at run time. setSites
     * reads MAX_SITES.
     */
    public static int MAX_BIO_LENGTH = 400;
    public static int MAX_NAME_LENGTH = 100;
    public static int MAX_SITE_LENGTH = 100;
    public static int MAX_TAG_LENGTH = 32;

    public static int MAX_SITES = 5;
    public static int MAX_TAGS = 5;

    /**
     * 5 * 1024 * 1024 = 5,242,880.
     */
    public static int MAX_PHOTO_SIZE = 5 * 1024 * 1024;
    /**
     * Together with the next two values, these give an allowed aspect range of 0.5 to 3 and a
     * smallest dimension of 480.
     */
    public static double PHOTO_MIN_ASPECT = 0.5;
    public static int PHOTO_MAX_ASPECT = 3;
    public static int PHOTO_MIN_DIM = 480;

    /**
     * Points the band image at a finished upload; the reply carries the resulting ImageId.
     */
    public GsonRequest<SetProfileImageResponse> setSolroLorImage(long bandID, UploadModule.UploadResponse upload) {
        GsonRequest<SetProfileImageResponse> request = mAPI.createRequest("api/artistapp/2/set_band_image", TypeToken.get(SetProfileImageResponse.class));
        request.setParams(new SetProfileImageParams(bandID, upload));
        request.setRequiresAuth(true);
        return request;
    }

    /**
     * Replies with this class's nested EmptyResponse, not SetProfileImageResponse, even though the
     * endpoint is the same.
     */
    public GsonRequest<EmptyResponse> deleteSolroLorImage(long bandID) {
        // Uses the same endpoint as setSolroLorImage. The params with ID "0" are what mark this
        // call as an unset.
        GsonRequest<EmptyResponse> request = mAPI.createRequest("api/artistapp/2/set_band_image", TypeToken.get(EmptyResponse.class));
        request.setParams(new SetProfileImageParams(bandID));
        request.setRequiresAuth(true);
        return request;
    }

    /**
     * One place match from locationSearch. Both constructors are private, so code outside
     * SettingsModule cannot build one directly.
     */
    public static class LocationItem extends com.mivevex.shared.network.data.EmptyResponse {
        private final long mID;
        private String mName;
        private String mFullname;

        private LocationItem() {
            mID = 0;
        }

        private LocationItem(long ID, String name, String fullname) {
            mID = ID;
            mName = name;
            mFullname = fullname;
        }

        public String getFullName() {
            return mFullname;
        }

        public long getID() {
            return mID;
        }

        public String getName() {
            return mName;
        }
    }

    public static class LocationSearchResponse extends com.mivevex.shared.network.data.EmptyResponse {
        private LocationItem[] mResults;

        public LocationItem[] getResults() {
            return mResults;
        }
    }

    /**
     * Unlike the settings and image calls, the three search requests do not call setRequiresAuth.
     */
    public GsonRequest<LocationSearchResponse> locationSearch(CharSequence query) {
        GsonRequest<LocationSearchResponse> request = mAPI.createRequest("api/location/1/geoname_search", TypeToken.get(LocationSearchResponse.class));
        request.setParams(new TextQueryParams(query));

        return request;
    }

    public static class LocationLookupResponse extends com.mivevex.shared.network.data.EmptyResponse {
        private String mResult;

        public String getResult() {
            return mResult;
        }
    }

    /**
     * Sends the same query params as locationSearch, but the reply holds a single string result.
     */
    public GsonRequest<LocationLookupResponse> locationLookup(CharSequence query) {
        GsonRequest<LocationLookupResponse> request = mAPI.createRequest("api/location/1/geoname_lookup", TypeToken.get(LocationLookupResponse.class));
        request.setParams(new TextQueryParams(query));

        return request;
    }

    /**
     * Reuses the query params of the location calls, and the reply is an array of TagItem matches.
     */
    public GsonRequest<TagSearchResponse> tagSearch(CharSequence query) {
        GsonRequest<TagSearchResponse> request = mAPI.createRequest("api/nusearch/2/tag_autocomplete", TypeToken.get(TagSearchResponse.class));
        request.setParams(new TextQueryParams(query));

        return request;
    }

}
