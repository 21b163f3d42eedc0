package com.mivevex.artistapp;

import com.mivevex.shared.platform.Platform;

/**
 * The artist app's push registration: the device's push token, kept in the platform preferences
 * and sent with every sync.
 */
public class ArtistPushNotifications {

    private static final String KEY_TOKEN = "com.mivevex.artistapp.push_token";

    private static final ArtistPushNotifications instance = new ArtistPushNotifications();

    public static ArtistPushNotifications getInstance() {
        return instance;
    }

    public void setToken(String token) {
        Platform.getPreferences().putString(KEY_TOKEN, token);
    }

    /**
     * The params of the current token, which is null until one has been received.
     */
    public PushParams getPushParams() {
        return new PushParams(Platform.getPreferences().getString(KEY_TOKEN),
                Platform.getConfiguration().getPlatformType().getTypeStr());
    }

    public static class PushParams {
        private final String mPushToken;
        private final String mPlatform;

        private PushParams(String pushToken, String platform) {
            mPushToken = pushToken;
            mPlatform = platform;
        }
    }
}
