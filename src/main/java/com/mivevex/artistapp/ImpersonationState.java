package com.mivevex.artistapp;

import com.mivevex.shared.platform.Platform;

/**
 * An admin's impersonation of a user in the artist app, kept in the platform preferences. The
 * login sync sends the impersonated user's id.
 */
public class ImpersonationState {

    private static final String KEY_USER = "com.mivevex.artistapp.impersonated_user_id";

    private static final ImpersonationState instance = new ImpersonationState();

    public static ImpersonationState getInstance() {
        return instance;
    }

    /**
     * 0 when nobody is impersonated.
     */
    public long getImpersonatedUserId() {
        return Platform.getPreferences().getLong(KEY_USER, 0);
    }

    /**
     * Takes effect at the next login; 0 stops impersonating.
     */
    public void setImpersonatedUserId(long userId) {
        Platform.getPreferences().putLong(KEY_USER, userId);
    }
}
