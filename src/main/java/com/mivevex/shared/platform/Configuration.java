package com.mivevex.shared.platform;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import com.mivevex.shared.network.ApiRequest;

/**
 * Provides a standardized set of methods for accessing
 * platform-specific functionality
 *
 */
public interface Configuration {

    /**
     * Platform.init loads BCLog.properties for every value except PRODUCTION. BCGson's custom
     * builder adds one extra setting only under DEVELOPMENT.
     */
    enum Environment {
        PRODUCTION,
        PREVIEW,
        DEVELOPMENT
    }

    enum PlatformType {
        /**
         * getTypeStr returns the one-letter code given to each constant below.
         */
        Android("a"),
        iOS("i");

        private final String mTypeStr;

        PlatformType(String typeStr) {
            mTypeStr = typeStr;
        }

        public String getTypeStr() {
            return mTypeStr;
        }
    }

    /**
     * These types carry no fields or methods, so a session passed to setSession is told apart only
     * by its class.
     */
    class Session {}
    class UserSession extends Session {}
    class GuestSession extends Session {}

    interface HeadersListener {
        /** set some headers */
        void setHeaders(ApiRequest request);
        /** headers have been set with the given map */
        void headersSet(Map<String, List<String>> headers);
    }

    interface TokenCallback {
        /** say "token fetch was unsuccessful" */
        void onTokenFailure(Throwable t);
        /** say "token fetch was successful" */
        void onTokenSuccess(String token);
    }

    /**
     * Immutable snapshot: every field is final and set once in the constructor.
     */
    class DeviceInfo {
        public final long versionCode;
        public final String versionName;
        public final String deviceModel;
        public final String osVersion;
        public final int sdkLevel;
        public final long screenWidth;
        public final long screenHeight;
        public final float screenDensity;

        public DeviceInfo(
                long versionCode,
                String versionName,
                String deviceModel,
                String osVersion,
                int sdkLevel,
                long screenWidth, long screenHeight,
                float screenDensity) {

            // Values are stored as given, with no range or null checks.
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.deviceModel = deviceModel;
            this.osVersion = osVersion;
            this.sdkLevel = sdkLevel;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.screenDensity = screenDensity;
        }
    }

    /**
     * Get the app environment in the context of which this app is running
     */
    Environment getEnvironment();
    
    String getApplicationId();

    File getCacheDir();

    File getDataDirectory();

    File getTempDir();

    boolean isSessionStarted();

    void clearSession();

    boolean isOnMainThread();

    String sign(String val, byte[] iv, String padding, int mode, float version);

    String encrypt(String b64iv, byte[] payloadBuffer, String result);

    String signRequest(String iv, byte[] result, String payloadBuffer, int mode);

    String getSignatureKey(String handler);

    void setHeadersListener(HeadersListener listener);

    void updateHeaders(Map<String, List<String>> headers);

    String getSignatureKeyForRound(String name, int mode);

    DeviceInfo getDeviceInfo();

    void setRequestHeaders(ApiRequest request);

    PlatformType getPlatformType();

    void setTokenCallback(TokenCallback callback);

    void addObserver(Observer observer);

    void setSession(Session session);

    /**
     * Write a log message
     */
    void logMessage(String msg);

    /**
     * Report an error
     */
    void reportError(Throwable error);

    /**
     * Free bytes on the app's data storage.
     */
    long getAvailableBytes();

    /**
     * True once the app has its start-up data from the server.
     */
    boolean isReady();

    void refresh();

    int getVersionCode();

    void trackAccessibility(boolean sessionStarted);
}
