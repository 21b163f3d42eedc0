package com.mivevex.shared.platform;

import com.mivevex.shared.util.BCLog;

import ra.ApiService;
import ra.AppInfo;
import ra.MainThreadExecutor;
import ra.NetworkMonitor;
import ra.PlatformInfo;
import ra.SessionManager;
import ra.TokenProvider;

/**
 * A collection of methods for accessing single instances of platform-dependent singletons.
 */
public final class Platform {

    // the platform instance
    public static Platform instance;
    
    public Configuration configuration;

    public MainThreadExecutor headersListener;

    public ApiService service;

    public TokenProvider tokenCallback;

    public SessionManager session;

    public PlatformInfo platformType;

    public AppInfo appInfo;

    public NetworkMonitor network;
    
    /**
     * Parameter order differs from field order: session comes after appInfo.
     */
    public Platform(
            Configuration configuration,
            MainThreadExecutor headersListener,
            ApiService service,
            TokenProvider tokenCallback,
            PlatformInfo platformType,
            AppInfo appInfo,
            SessionManager session,
            NetworkMonitor network) {

        this.configuration = configuration;
        this.headersListener = headersListener;
        this.service = service;
        this.tokenCallback = tokenCallback;
        this.platformType = platformType;
        this.appInfo = appInfo;
        this.session = session;
        this.network = network;
    }

    /**
     * Requires init to have run. Off the main thread this throws AssertionError, which is an Error
     * rather than an Exception.
     */
    public static void assertMainThread() {
        if (!instance.headersListener.isMainThread()) {
            throw new AssertionError("must be called from main thread");
        }
    }

    public static AppInfo getAppInfo() {
        return instance.appInfo;
    }

    public static MainThreadExecutor getHeadersListener() {
        return instance.headersListener;
    }

    public static Configuration getConfiguration() {
        return instance.configuration;
    }

    public static SessionManager getSession() {
        return instance.session;
    }

    public static PlatformInfo getPlatformType() {
        return instance.platformType;
    }

    public static TokenProvider getTokenCallback() {
        return instance.tokenCallback;
    }

    public static NetworkMonitor getNetwork() {
        // Only network is checked. The other getters return null silently when the constructor was
        // given null, and every getter fails before init.
        if(instance.network == null) {
            throw new RuntimeException("Platform instance network does not exist. Need to update your Platform.init call?");
        }

        return instance.network;
    }

    public static ApiService getService() {
        return instance.service;
    }

    /**
     * instance must be assigned before loadProperties runs. Logging there can reach BCLog's sink,
     * which reads Platform.getConfiguration(). The given platform's configuration must be
     * non-null. Calling init again replaces the earlier instance.
     */
    public static void init(Platform platform) {
        instance = platform;
        if (instance.configuration.getEnvironment() != Configuration.Environment.PRODUCTION) {
            BCLog.loadProperties();
        }
    }
}
