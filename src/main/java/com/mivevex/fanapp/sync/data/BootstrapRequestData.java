/*
 * Holds the bootstrap request body that Gson serializes, made up of the platform, version,
 * locales, messaging token and story groups. The full constructor copies its arguments and also
 * captures the current impersonation ID from the ImpersonationManager singleton.
 */
package com.mivevex.fanapp.sync.data;

import com.google.gson.annotations.SerializedName;

import app.impersonation.ImpersonationManager;

public class BootstrapRequestData {

    private String mPlatform;
    private int mVersion;
    private String[] mLocales;
    private String mFirebaseToken;
    private String mStoryGroups;

    /**
     * The only field with an explicit JSON key; the rest use their field names.
     */
    @SerializedName("admin_impersonate_fan")
    private String mAdminImpersonateFan;

    /**
     * Leaves every field null or zero.
     */
    @SuppressWarnings("unused")
    public BootstrapRequestData() {}

    public BootstrapRequestData(
        String supportedPlatform,
        int supportedVersion,
        String[] localeStrings,
        String firebaseToken,
        String storyGroups) {

        mPlatform = supportedPlatform;
        mVersion = supportedVersion;
        mLocales = localeStrings;
        mFirebaseToken = firebaseToken;
        mStoryGroups = storyGroups;
        // Read once at construction, so an impersonation change afterwards does not affect this
        // instance.
        mAdminImpersonateFan = ImpersonationManager.getInstance().getImpersonationId();
    }
}
