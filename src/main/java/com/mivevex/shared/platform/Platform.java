/*
 * Holds one instance of each platform service and exposes them through static getters that all
 * read the shared static `instance`. `init` must run before any getter or `assertMainThread`,
 * since each of them dereferences `instance` and would throw a NullPointerException while it is
 * null. Outside production, `init` also loads per-logger levels through `BCLog.loadProperties`.
 * `getNetwork` is the only getter that checks its field for null.
 */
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

    public Dispatcher dispatcher;

    public PreferenceStore preferences;

    public Localization localization;

    public Database database;

    public ImageProcessor imageProcessor;

    public ColorConversion colorConversion;

    public NetworkMonitor network;
    
    /**
     * Parameter order differs from field order: database comes after colorConversion.
     */
    public Platform(
            Configuration configuration,
            Dispatcher dispatcher,
            PreferenceStore preferences,
            Localization localization,
            ImageProcessor imageProcessor,
            ColorConversion colorConversion,
            Database database,
            NetworkMonitor network) {

        this.configuration = configuration;
        this.dispatcher = dispatcher;
        this.preferences = preferences;
        this.localization = localization;
        this.imageProcessor = imageProcessor;
        this.colorConversion = colorConversion;
        this.database = database;
        this.network = network;
    }

    /**
     * Throws explicitly rather than using an `assert` statement, so the check runs whether or not
     * JVM assertions are enabled.
     */
    public static void assertMainThread() {
        if (!instance.dispatcher.isMainThread()) {
            throw new AssertionError("must be called from main thread");
        }
    }

    public static ColorConversion getColorConversion() {
        return instance.colorConversion;
    }

    public static Dispatcher getDispatcher() {
        return instance.dispatcher;
    }

    public static Configuration getConfiguration() {
        return instance.configuration;
    }

    public static Database getDatabase() {
        return instance.database;
    }

    public static ImageProcessor getImageProcessor() {
        return instance.imageProcessor;
    }

    public static Localization getLocalization() {
        return instance.localization;
    }

    /**
     * A Platform constructed with a null network fails here with a descriptive message, not later
     * with a NullPointerException at the caller.
     */
    public static NetworkMonitor getNetwork() {
        if(instance.network == null) {
            throw new RuntimeException("Platform instance network does not exist. Need to update your Platform.init call?");
        }

        return instance.network;
    }

    public static PreferenceStore getPreferences() {
        return instance.preferences;
    }

    /**
     * Replaces any earlier instance. `configuration` must be non-null because its environment is
     * read at once; in PREVIEW or DEVELOPMENT the logger levels are reloaded from the properties
     * resource.
     */
    public static void init(Platform platform) {
        instance = platform;
        if (instance.configuration.getEnvironment() != Configuration.Environment.PRODUCTION) {
            BCLog.loadProperties();
        }
    }
}
