/*
 * Holds the settings the server sends to the app in one process-wide instance: feature flags,
 * catalog stats, banners, legal page paths, image siteroots and upload settings, with nested types
 * for the grouped parts. update() installs an instance as the current one and then pushes its
 * upload settings to the API upload module, its banners to BannerStore and its https image
 * siteroot to CacheEntry, so installing must go through update() for those to change. In the DEV
 * environment, server-sent localhost URLs are rewritten to point at the API host before that push.
 * An instance rebuilt from stored settings can be installed the same way.
 */
package com.mivevex.fanapp.sync.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;

import app.image.CacheEntry;

import com.google.gson.annotations.SerializedName;

import banner.BannerStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Encapsulates some properties that the server sends down.
 */
public class ServerInfo extends EmptyResponse {

    /**
     * Volatile so a reader on another thread sees the latest reference set by update(). Null until
     * update() first runs.
     */
    private static volatile ServerInfo sServerInfo;

    /**
     * Server feature switches; a switch that is never filled in stays false, and the generated
     * value stays 0.
     */
    public static class Flags {
        private boolean mDiscoverCustomGenres;
        private boolean mDisablePurchasesIos;
        private boolean mFeedCommentsEnabled;
        private boolean mShowWishlistDialog;

        /**
         * Read from the JSON key generated rather than from the field name.
         */
        @SerializedName("generated")
        private long mGeneratedSeconds;

        private Flags() {}

        public boolean discoverCustomGenresEnabled() {
            return mDiscoverCustomGenres;
        }

        public boolean feedCommentsEnabled() {
            return mFeedCommentsEnabled;
        }

        public long getGeneratedSeconds() {
            return mGeneratedSeconds;
        }

        public boolean shouldIosDisablePurchases() {
            return mDisablePurchasesIos;
        }

        public boolean showWishlistDialog() {
            return mShowWishlistDialog;
        }
    }

    /**
     * Null for instances built by the stored-settings constructor, and left unset when the
     * response lacks server_flags, so callers of getFlags() must check.
     */
    @SerializedName("server_flags")
    private Flags mFlags;
    public Flags getFlags() { return mFlags; }

    public static class Stats {
        private long mAlbumCount;
        private long mTrackCount;

        private Stats() {}

        public long getAlbumCount() {
            return mAlbumCount;
        }

        public long getTrackCount() {
            return mTrackCount;
        }
    }

    /**
     * Also null for instances built from stored settings.
     */
    @SerializedName("bc_stats")
    private Stats mStats;

    public Stats getStats() {
        return mStats;
    }

    public static class Banner {
        private String mName;
        private String mTargetUrl;
        private String mText;
        private boolean mDismissible;

        private Banner() {}

        public String getName() {
            return mName;
        }

        public String getTargetUrl() {
            return mTargetUrl;
        }

        public String getText() {
            return mText;
        }

        public boolean isDismissible() {
            return mDismissible;
        }
    }

    private List<Banner> mBanners;

    private String mCopyrightPath;

    private String mImageSiteroot;

    private String mImageSiterootHttps;

    private String mPrivacyPath;

    private String mTosPath;

    /**
     * Carries the upload URL and its Signature and Policy params, which update() hands to the
     * upload module.
     */
    private UploadInfo mUploadInfo;

    /**
     * False for info rebuilt from stored settings, which update() takes as it is.
     */
    private transient boolean mFromServer = true;

    private ServerInfo() {}

    /**
     * Info rebuilt from the stored upload settings and image siteroot, used until the server
     * sends its own.
     */
    public ServerInfo(String uploadUrl, String uploadSignature, String uploadPolicy, String imageSiteroot, boolean fromServer) {
        mUploadInfo = new UploadInfo();
        mUploadInfo.mUrlWithoutProtocol = uploadUrl;
        mUploadInfo.mParams = new HashMap<>();
        // These keys match the ones getSignature() and getPolicy() look up, so the stored values
        // come back out unchanged.
        mUploadInfo.mParams.put("Signature", uploadSignature);
        mUploadInfo.mParams.put("Policy", uploadPolicy);
        // Only one siteroot is stored, so both siteroot fields get the same value; banners start
        // as an empty list so update() passes BannerStore a list rather than null.
        mImageSiteroot = imageSiteroot;
        mImageSiterootHttps = imageSiteroot;
        mBanners = new ArrayList<>();
        mFromServer = fromServer;
    }

    /**
     * Returns null before the first update().
     */
    public static ServerInfo get() {
        return sServerInfo;
    }

    /// used in DEV only: swaps the host of the given url for the given hostname, dropping the port.
    /// returns the url unchanged if it can't be parsed
    private static String mungeUrlServer(String url, String hostname, boolean force_HTTP) {

        try {
            // Keeps only the path of the old URL: the port is forced to -1 (none), and query and
            // fragment are dropped because getPath() excludes them. For example a localhost URL on
            // port 8080 with path /img becomes the dev host with path /img and no port.
            URL oldurl = new URL(url);
            // Each call in update() passes true, so munged URLs use http.
            String protocol = force_HTTP ? "http" : "https";
            URL mungedUrl = new URL(protocol, hostname, /* port */ -1, oldurl.getPath());
            return mungedUrl.toString();
        } catch (MalformedURLException e) {
            BCLog.apiLog.warn("failed to munge the server", hostname, "into the url", url);
        }
        return url;
    }

    /**
     * Assigns the static first, so the munging below mutates the same object as info and the later
     * pushes read the rewritten URLs.
     */
    public static void update(ServerInfo info) {
        sServerInfo = info;

        // Runs only for instances marked as coming from the server, and only in DEV; each of the
        // three URLs must be non-null here because matches() is called on it.
        if (info.mFromServer && API.getEnvironment() == API.Environment.DEV) {
            String devHost = API.getInstance().getHost();

            // Matches localhost anywhere in the string, in the host or the path alike.
            if (sServerInfo.mImageSiteroot.matches(".*localhost.*")) {
                sServerInfo.mImageSiteroot = mungeUrlServer(sServerInfo.mImageSiteroot, devHost, true);
                BCLog.apiLog.debug("setting dev-munged image siteroot url:", sServerInfo.mImageSiteroot);
            }

            if (sServerInfo.mImageSiterootHttps.matches(".*localhost.*")) {
                sServerInfo.mImageSiterootHttps = mungeUrlServer(sServerInfo.mImageSiterootHttps, devHost, true);
                BCLog.apiLog.debug("setting dev-munged image siteroot https url:", sServerInfo.mImageSiterootHttps);
            }

            if (sServerInfo.mUploadInfo.mUrlWithoutProtocol.matches(".*localhost.*")) {
                sServerInfo.mUploadInfo.mUrlWithoutProtocol =
                        mungeUrlServer(sServerInfo.mUploadInfo.mUrlWithoutProtocol, devHost, true);
                BCLog.apiLog.debug("setting dev-munged upload url:", sServerInfo.mUploadInfo.mUrlWithoutProtocol);
            }
        }

        // Runs in every environment, so the upload module, banner store and image cache are set on
        // every call.
        UploadInfo uploadInfo = info.getUploadInfo();
        BCLog.apiLog.debug("setting uploadURL:", uploadInfo.getUrlWithoutProtocol(), "image siteroot:", info.getImageSiterootHttps());
        API.getInstance().getUploadModule().setUploadInfo(uploadInfo.getUrlWithoutProtocol(),
                uploadInfo.getSignature(), uploadInfo.getPolicy());

        BannerStore.getInstance().setBanners(info.getBanners());

        // Only the https siteroot goes to the image cache; the plain one is kept for callers of
        // getImageSiteroot().
        CacheEntry.getInstance().setImageSiteroot(info.getImageSiterootHttps());
    }

    public List<Banner> getBanners() {
        return mBanners;
    }

    public String getCopyrightPath() {
        return mCopyrightPath;
    }

    public String getImageSiteroot() {
        return mImageSiteroot;
    }

    public String getImageSiterootHttps() {
        return mImageSiterootHttps;
    }

    public String getPrivacyPath() {
        return mPrivacyPath;
    }

    public String getTosPath() {
        return mTosPath;
    }

    public UploadInfo getUploadInfo() {
        return mUploadInfo;
    }

    public static class UploadInfo {
        private String mFlashurl;
        private Map<String, String> mParams;
        private String mType;
        @SerializedName("url")
        private String mUrlWithoutProtocol;
        private UploadInfo() {}

        public String getFlashurl() {
            return mFlashurl;
        }

        public Map<String, String> getParams() {
            return mParams;
        }

        public String getPolicy() {
            // Returns an empty string when the key is absent, but a key present with a null value
            // gives null; mParams must be non-null.
            if (mParams.containsKey("Policy")) {
                return mParams.get("Policy");
            }
            return "";
        }

        public String getSignature() {
            if (mParams.containsKey("Signature")) {
                return mParams.get("Signature");
            }
            return "";
        }

        public String getType() {
            return mType;
        }

        public String getUrlWithoutProtocol() {
            return mUrlWithoutProtocol;
        }
    }

}
