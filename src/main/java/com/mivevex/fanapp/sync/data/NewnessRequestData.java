/*
 * Holds the newness request body that Gson serializes. The boxed Long fields can be null when
 * there is no value. The full constructor copies its arguments and captures the current
 * impersonation ID from the ImpersonationManager singleton, under the key admin_impersonate_fan.
 */
package com.mivevex.fanapp.sync.data;

import com.google.gson.annotations.SerializedName;

import app.impersonation.ImpersonationManager;

public class NewnessRequestData {

    private String mPlatform;
    private int mVersion;
    private String mStoryGroups;
    private Long mFollowersSince;
    private Long mLastSyncDate;
    private String mCollectionToken;
    private String mWishlistToken;
    @SerializedName("admin_impersonate_fan")
    private String mAdminImpersonateFan;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public NewnessRequestData() {}

    public NewnessRequestData(
        String supportedPlatform,
        int supportedVersion,
        String storyGroups,
        Long followersSince,
        Long lastSyncDate,
        String collectionToken,
        String wishlistToken) {

        mPlatform = supportedPlatform;
        mVersion = supportedVersion;
        mStoryGroups = storyGroups;
        mFollowersSince = followersSince;
        mLastSyncDate = lastSyncDate;
        mCollectionToken = collectionToken;
        mWishlistToken = wishlistToken;
        // Read once at construction, so a later impersonation change does not affect this request.
        mAdminImpersonateFan = ImpersonationManager.getInstance().getImpersonationId();
    }
}
