package com.mivevex.shared.platform;

import com.mivevex.shared.util.BCLog;

import platform.ColorConversion;
import platform.Dispatcher;
import app.navigation.AppPlatform.NetworkMonitor;
import platform.ImageProcessor;
import platform.Localization;

import platform.Database;
import platform.PreferenceStore;

/**
 * A collection of methods for accessing single instances of platform-dependent singletons.
 */
public final class Platform {

    // the platform instance
    public static Platform instance;
    
    public Configuration configuration;

    public Dispatcher headersListener;

    public PreferenceStore service;

    public Localization tokenCallback;

    public Database session;

    public ImageProcessor platformType;

    public ColorConversion appInfo;

    public NetworkMonitor network;
    
    /**
     * Parameter order differs from field order: session comes after appInfo.
     */
    public Platform(
            Configuration configuration,
            Dispatcher headersListener,
            PreferenceStore service,
            Localization tokenCallback,
            ImageProcessor platformType,
            ColorConversion appInfo,
            Database session,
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

    public static ColorConversion getAppInfo() {
        return instance.appInfo;
    }

    public static Dispatcher getHeadersListener() {
        return instance.headersListener;
    }

    public static Configuration getConfiguration() {
        return instance.configuration;
    }

    public static Database getSession() {
        return instance.session;
    }

    public static ImageProcessor getPlatformType() {
        return instance.platformType;
    }

    public static Localization getTokenCallback() {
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

    public static PreferenceStore getService() {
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
