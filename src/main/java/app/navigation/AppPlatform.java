/*
 * Supplies the Android implementations that the shared Platform layer calls for configuration,
 * main-thread dispatch, preference storage, localization, bitmap work, colour conversion, SQLite
 * access and network status. initialize stores the ApplicationProvider first, because most nested
 * classes reach the Application through getApplication. It then passes one instance of each
 * implementation to Platform.init and finally installs the HTTP response cache, whose directory is
 * read back through Platform.getConfiguration(). AppConfiguration also follows the process
 * lifecycle and broadcasts UserSession or GuestSession objects to session observers, and it routes
 * request signing, messaging tokens and request headers to HMAC helpers, Firebase Messaging and
 * registered HeadersListeners.
 */
package app.navigation;

import app.connectivity.ConnectionManager;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.ParcelFormatException;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;

import analytics.AnalyticsBuilder;
import com.mivevex.shared.network.ApiRequest;
import platform.ColorCount;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.TrackerAPI;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.UploadException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;
import com.google.firebase.messaging.FirebaseMessaging;
import app.connectivity.ConnectivityChecker;
import platform.ColorConversion;
import platform.Database;
import platform.Dispatcher;
import platform.ImageProcessor;
import platform.Localization;
import platform.NetworkStatus;
import platform.PreferenceStore;
import com.mivevex.androix.R;
import util.StringUtils;
import app.crypto.TextDecryptor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AppPlatform {
    /**
     * Set only by initialize; until then getApplication and fetchApplication dereference null and
     * throw NullPointerException.
     */
    public static ApplicationProvider provider;

    /**
     * Gives the same result as fetchApplication; the provider is asked again on each call rather
     * than the Application being cached.
     */
    public static Application getApplication() {
        return fetchApplication();
    }

    /**
     * AppConfiguration.clearSession calls this after deleting the installed cache, so later
     * requests still get a disk cache.
     */
    public static void reinstallHttpResponseCache() {
        installHttpResponseCache();
    }

    public static Application fetchApplication() {
        return provider.get();
    }

    /**
     * Order matters. provider must be assigned before any constructor runs, because
     * SecurePreferences, SqliteDatabaseAccess, NetworkMonitor and the lifecycle callbacks all take
     * the Application from it. The cache install must follow Platform.init, because it reads the
     * configuration through Platform.getConfiguration(). An unrecognised buildType makes the
     * AppConfiguration constructor throw, so Platform.init is never reached.
     */
    public static void initialize(ApplicationProvider appProvider, String buildType, String clientName, int versionCode, String dbName) {
        provider = appProvider;
        Platform.init(new Platform(new AppConfiguration(buildType, clientName, versionCode), new MainThreadRunner(),
                new SecurePreferences(fetchApplication()), new LocalizationHelper(), new BitmapOperations(),
                new ColorConverter(), new SqliteDatabaseAccess(fetchApplication(), dbName), new NetworkMonitor()));
        installHttpResponseCache();
    }

    /**
     * Installs a 40,000,000-byte (about 40 MB) HttpResponseCache in the configuration's cache
     * directory, which is the external cache when one is available. An IOException is only logged.
     */
    public static void installHttpResponseCache() {
        try {
            HttpResponseCache.install(Platform.getConfiguration().getCacheDir(), 40000000L);
        } catch (IOException e) {
            BCLog.httpLog.warn(e, "Failed to install HTTP response disk cache");
        }
    }

    /**
     * Configuration implementation holding the build environment, app id and version. It also
     * holds the session state driven by process lifecycle callbacks, the HeadersListener set and
     * the HMAC helpers.
     */
    public static class AppConfiguration implements Configuration {
        /**
         * sign, signRequest and encrypt join these three parts between a leading "H" and a suffix
         * to form the Mac algorithm name; sign with a non-negative coin yields "HmacSHA512". The
         * parts are public and mutable, so changing any of them changes the algorithm used by all
         * three methods.
         */
        public static String keyPartOne = "m";
        public static String keyPartTwo = "ac";
        public static String keyPartThree = "S";
        private final String clientName;
        private final Environment environment;
        /**
         * Because this is a HashSet, adding the same listener twice keeps one entry, and listeners
         * are invoked in no defined order.
         */
        private HashSet<HeadersListener> listeners;
        private NamedObservable sessionObservable;
        private final int versionCode;
        /**
         * Written by the lifecycle callbacks below and read by isSessionStarted. It stays false
         * until onCreate outside car mode, or any onResume, sets it.
         */
        private boolean sessionStarted;

        private AppConfiguration(String buildType, String clientName, int versionCode) {
            this.listeners = new HashSet(5);
            this.sessionObservable = new NamedObservable("session");
            this.sessionStarted = false;

            this.versionCode = versionCode;
            this.clientName = clientName;

            Environment newEnv;
            // Maps the build type to an environment: the three preview aliases share PREVIEW,
            // "debug" gives DEVELOPMENT and "release" gives PRODUCTION. Any other value throws,
            // and a null buildType throws NullPointerException from the string switch.
            switch (buildType) {
                case "hockey":
                case "hockeyapp":
                case "preview":
                    newEnv = Environment.PREVIEW;
                    break;
                case "debug":
                    newEnv = Environment.DEVELOPMENT;
                    break;
                case "release":
                    newEnv = Environment.PRODUCTION;
                    break;
                default:
                    throw new RuntimeException("Unrecognized BuildConfig.BUILD_TYPE: " + buildType);
            }
            this.environment = newEnv;

            // The observer is registered on the process-wide lifecycle, so these callbacks follow
            // the app as a whole moving between foreground and background, not a single activity.
            // Outside car mode, onCreate sends a UserSession and the first onResume sends nothing
            // because the flag is already set. After that, each onPause sends a GuestSession and
            // the next onResume sends a UserSession again. In car mode only onResume sends, and it
            // does so on every resume.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onCreate(final LifecycleOwner source) {
                    // Outside car mode this callback starts a Session and sets sessionStarted to
                    // true.
                    if (!isCarMode(getApplication().getBaseContext())) {
                        setSession(new UserSession());
                        sessionStarted = true;
                    }
                }

                @Override
                public void onStart(final LifecycleOwner source) {
                }

                @Override
                public void onResume(final LifecycleOwner source) {
                    // In car mode this callback starts a Session instead; outside car mode it
                    // restores the Session after a pause.
                    if (isCarMode(getApplication().getBaseContext()) || !sessionStarted) {
                        setSession(new UserSession());
                        sessionStarted = true;
                    }
                }

                @Override
                public void onPause(final LifecycleOwner source) {
                    // Outside car mode this callback switches observers to a GuestSession and
                    // clears sessionStarted.
                    if (!isCarMode(getApplication().getBaseContext())) {
                        setSession(new GuestSession());
                        sessionStarted = false;
                    }
                }

                @Override
                public void onStop(final LifecycleOwner source) {
                }

                @Override
                public void onDestroy(final LifecycleOwner source) {
                }
            });
        }

        @Override
        public String getApplicationId() {
            return clientName;
        }

        @Override
        public int getVersionCode() {
            return versionCode;
        }

        @Override
        public boolean isSessionStarted() {
            // Follows the last session event sent above.
            return sessionStarted;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }

        /**
         * Returns true without consulting the calling thread; MainThreadRunner.isMainThread is the
         * method that compares loopers.
         */
        @Override
        public boolean isOnMainThread() {
            return true;
        }

        /**
         * Prefers the app-specific external cache directory. It falls back to the internal one
         * when that is null or when the lookup throws ArrayIndexOutOfBoundsException.
         * HttpResponseCache and getTempDir both build on this choice.
         */
        @Override
        public File getCacheDir() {
            try {
                File cacheDir = getApplication().getExternalCacheDir();
                return (cacheDir != null) ? cacheDir : getApplication().getCacheDir();
            } catch (ArrayIndexOutOfBoundsException e) {
                return getApplication().getCacheDir();
            }
        }

        @Override
        public File getTempDir() {
            // The tmp subdirectory is only named here, not created, so callers must create it
            // before writing into it.
            return new File(getCacheDir(), "tmp");
        }

        @Override
        public long getAvailableBytes() {
            // Measures free space on the filesystem holding getDataDirectory(), which may be
            // external files, internal files or the cache directory, depending on which one is
            // writable.
            return new StatFs(getDataDirectory().getPath()).getAvailableBytes();
        }

        @Override
        public boolean isReady() {
            return ConnectionManager.getInstance().isReady();
        }

        @Override
        public PlatformType getPlatformType() {
            return PlatformType.Android;
        }

        @Override
        public String getSignatureKeyForRound(String s, int punctuationNeeded) {
            // rotate the secondary string by an offset derived from the input
            String secret = getSecretSecondary(punctuationNeeded);
            // The checksum is used as a split index, so it must lie between 0 and the secret's
            // length, or substring throws StringIndexOutOfBoundsException. For a secret "abcdef"
            // and a checksum of 2, toFix is "ab" and garbled is "cdefab", a left rotation by two
            // characters.
            int split = TextDecryptor.checksum(s);
            String toFix = secret.substring(0, split);
            String garbled = secret.substring(split) + toFix;
            return StringUtils.combine(secret, garbled, 0, 0.f);
        }

        @Override
        public void clearSession() {
            // Deleting closes the installed cache and removes its stored files; the reinstall
            // afterwards creates a fresh empty cache in the same directory. When no cache is
            // installed, the delete is skipped but a new cache is still installed.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                try {
                    cache.delete();
                } catch (IOException e) {
                    BCLog.httpLog.warn(e, "failed to delete http response cache");
                }
            }
            reinstallHttpResponseCache();
        }

        @Override
        public void setHeadersListener(HeadersListener listener) {
            // Listeners are never removed; each one added here receives every later
            // setRequestHeaders and updateHeaders call.
            listeners.add(listener);
        }

        /**
         * For a non-negative coin the algorithm name is "HmacSHA512"; cate plays no part in the
         * result. The message, body and user go to computeHmac unchanged.
         */
        @Override
        public String sign(String message, byte[] body, String user, int coin, @SuppressWarnings("SameParameterValue") float cate) {
            String coinString = "HA" + ((coin >= 0) ? 512 : "HEHEHE");
            String key = "H" + keyPartOne + keyPartTwo + keyPartThree + coinString;
            return computeHmac(message, body, user, key);
        }

        /**
         * Same as sign, but a non-negative value selects "HmacSHA256".
         */
        @Override
        public String signRequest(String message, byte[] body, String user, int zero) {
            String coinString = "HA" + ((zero >= 0) ? 256 : "HAHAHA");
            String key = "H" + keyPartOne + keyPartTwo + keyPartThree + coinString;
            return computeHmac(message, body, user, key);
        }

        /**
         * Computes an HMAC with "HmacSHA1" via computeHmac, so the output is a one-way digest
         * string and cannot be decrypted.
         */
        @Override
        public String encrypt(String message, byte[] body, String user) {
            String key = "H" + keyPartOne + keyPartTwo + keyPartThree + "HA1";
            return computeHmac(message, body, user, key);
        }

        /**
         * The key argument is the algorithm name for both Mac.getInstance and SecretKeySpec, while
         * the UTF-8 bytes of user are the HMAC key material. The signed data is the UTF-8 message
         * followed directly by body when body is non-null. For example, message "a" with body
         * {0x62} signs the same bytes as message "ab" with a null body. Any listed exception is
         * logged and the method returns an empty string, so a failure shows up only as that empty
         * string.
         */
        public final String computeHmac(String message, byte[] emoji, String user, String key) {
            try {
                Mac sha512_HMAC = Mac.getInstance(key);
                byte[] byteKey = user.getBytes("UTF-8");
                SecretKeySpec keySpec = new SecretKeySpec(byteKey, key);
                sha512_HMAC.init(keySpec);
                byte[] messageByte = message.getBytes("utf-8");
                if (emoji != null) {
                    byte[] byteKeys = new byte[messageByte.length + emoji.length];
                    System.arraycopy(messageByte, 0, byteKeys, 0, messageByte.length);
                    System.arraycopy(emoji, 0, byteKeys, messageByte.length, emoji.length);
                    messageByte = byteKeys;
                }
                byte[] doFinal = sha512_HMAC.doFinal(messageByte);
                return StringUtils.encodeBytes(doFinal);
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException | InvalidKeyException e) {
                BCLog.apiLog.debug("hashing error");
            }
            return "";
        }

        /**
         * Reverses the first constant and appends the second; getSignatureKey starts from this
         * value.
         */
        public final String getSecretPrimary() {
            String temp = "MF5yONmGN98zmdRZhbRDiwiTv52zJQCxGIdPhuGg9PQ5IzP3CKq6xFUdAluDOlY1";
            StringBuilder builder = new StringBuilder(temp);
            temp = builder.reverse().toString();
            String hold = "vqcGAbRi3vrBD6vbwQriX2PSs9iRfWpcG4kn9mlPbwQRjWVAtiwb5PMKNTcuuY92";
            temp += hold;
            return temp;
        }

        /**
         * Same construction as getSecretPrimary with different constants; the int parameter does
         * not affect the result. getSignatureKeyForRound uses it.
         */
        public final String getSecretSecondary(@SuppressWarnings("SameParameterValue") int unused) {
            String temp = "F2klFqsVfSbKrZ3ph5IjMQ8r7qKku1ofc2Mzp39IIg0RP9R9SoZjlivPp7sCA5Q5";
            StringBuilder builder = new StringBuilder(temp);
            temp = builder.reverse().toString();
            String hold = "TNER82FIHkFGaajaReNDryho0gbiPyTFV9KsSt5OucVPGIYwZmYKQPzXTSWHSBf7";
            temp += hold;
            return temp;
        }

        /**
         * Every call notifies the observers registered through addObserver with the given Session
         * object. The simple class name is logged first, so a null event throws
         * NullPointerException at the log call.
         */
        @Override
        public void setSession(Session event) {
            BCLog.uiLog.debug("sendSessionEvent", event.getClass().getSimpleName());
            sessionObservable.notifyObservers(event);
        }

        /**
         * Deletes the current Firebase Messaging token asynchronously; the method returns before
         * the deletion completes. A failure is only logged, and a null task exception is replaced
         * so the log always has an exception.
         */
        @Override
        public void refresh() {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();
                        if (exception == null) {
                            exception = new RuntimeException("unknown error deleting messaging token");
                        }
                        BCLog.rootLog.error(exception);
                    }
                }
            });
        }

        /**
         * When the user is logged out, the callback fails synchronously with NotLoggedInException
         * and no token request is made. Otherwise the outcome arrives later from the token task's
         * completion listener. Each branch below calls exactly one of onTokenSuccess or
         * onTokenFailure.
         */
        @Override
        public void setTokenCallback(final TokenCallback callback) {
            if (Login.getInstance().isLoggedIn()) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A false isSuccessful() is the failure path. A null from getException() is replaced by a
                        // RuntimeException, so failure listeners never get null.
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            if (exception == null) {
                                exception = new RuntimeException("unknown error fetching messaging token");
                            }
                            BCLog.rootLog.error(exception);
                            callback.onTokenFailure(exception);
                            return;
                        }
                        // A successful task can still carry a null result. That case becomes a
                        // NullPointerException reported as a failure, so onTokenSuccess always
                        // receives a non-null token.
                        String token = task.getResult();
                        if (token != null) {
                            BCLog.rootLog.debug("returning messaging token");
                            callback.onTokenSuccess(token);
                        } else {
                            RuntimeException exception = new NullPointerException("null messaging token received");
                            BCLog.rootLog.error(exception);
                            callback.onTokenFailure(exception);
                        }
                    }
                });
            } else {
                callback.onTokenFailure(new NotLoggedInException());
            }
        }

        /**
         * Each part degrades separately. A failed package lookup gives build 0 and version
         * "unknown"; a failure building the model string leaves the model "unknown". The OS and
         * display values are read either way.
         */
        @Override
        public DeviceInfo getDeviceInfo() {
            Context context = getApplication().getApplicationContext();
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                BCLog.dataLog.debug(e, "Exception getting build info");
            }

            long build = info == null ? 0 : info.versionCode;
            String version = info == null ? "unknown" : info.versionName;
            String model = "unknown";
            try {
                // The brand is shown only when it differs from the manufacturer, ignoring case.
                // Manufacturer "Acme", brand "acme" and model "X1" give "Acme X1", while brand
                // "Zeta" gives "Acme (Zeta) X1". A null MANUFACTURER with a non-empty brand throws
                // inside the try and leaves the model "unknown".
                if (Build.BRAND == null || Build.BRAND.isEmpty() || Build.BRAND.toLowerCase().equals(Build.MANUFACTURER.toLowerCase())) {
                    model = Build.MANUFACTURER + " " + Build.MODEL;
                } else {
                    model = Build.MANUFACTURER + " (" + Build.BRAND + ") " + Build.MODEL;
                }
            } catch (Exception e) {
                BCLog.dataLog.debug(e, "Exception getting device info");
            }
            String systemVersion = Build.VERSION.RELEASE;
            int systemLevel = Build.VERSION.SDK_INT;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            long width = metrics.widthPixels;
            long height = metrics.heightPixels;
            float density = metrics.density;

            return new DeviceInfo(build, version, model, systemVersion, systemLevel, width, height, density);
        }

        @Override
        public void logMessage(String message) {
            AnalyticsBuilder.getInstance().log(message);
        }

        @Override
        public void reportError(Throwable error) {
            AnalyticsBuilder.getInstance().recordException(error);
        }

        /**
         * Reads the system font scale, which defaults to 1.0 when the setting is absent, and the
         * accessibility and touch-exploration flags. It forwards them with the caller's
         * sessionStarted argument, not the field of the same name.
         */
        @Override
        public void trackAccessibility(boolean sessionStarted) {
            Context context = getApplication().getApplicationContext();
            if (context == null) {
                return;
            }
            float scale;
            try {
                scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE);
            } catch (Settings.SettingNotFoundException e) {
                scale = 1.f;
            }

            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            boolean a11yEnabled = am.isEnabled();
            boolean a11yTouch = am.isTouchExplorationEnabled();
            TrackerAPI.getInstance().trackAccessibility(sessionStarted, scale, a11yEnabled, a11yTouch);
        }

        @Override
        public void setRequestHeaders(ApiRequest request) {
            // Each registered listener may add headers to the outgoing request; updateHeaders
            // hands response header fields back to the same set.
            for (HeadersListener listener : listeners) {
                listener.setHeaders(request);
            }
        }

        @Override
        public void updateHeaders(Map<String, List<String>> headerFields) {
            for (HeadersListener listener : listeners) {
                listener.headersSet(headerFields);
            }
        }

        /**
         * Observers registered here receive each Session passed to setSession, including those
         * sent by the lifecycle callbacks.
         */
        @Override
        public void addObserver(Observer ob) {
            sessionObservable.addObserver(ob);
        }

        /**
         * The loop runs (checksum * 3) % 4 times: checksum 1 gives 3 rounds, 2 gives 2, 3 gives 1
         * and 4 gives 0. A negative checksum makes the remainder zero or below, so no rounds run.
         * Each round splits the current password at its midpoint (integer division, so Math.floor
         * changes nothing) and reverses both halves. It then upper-cases the reversed second half
         * and merges the joined halves into password through StringUtils.merge.
         */
        @Override
        public String getSignatureKey(String str) {
            String password = getSecretPrimary();
            int duo = TextDecryptor.checksum(str);
            for (int x = 0; x < (duo * 3) % 4; x++) {
                int fin = (int) Math.floor(password.length() / 2);
                final String one = password.substring(0, fin);
                final String two = password.substring(fin);
                StringBuilder backOne = new StringBuilder(one);
                StringBuilder backTwo = new StringBuilder(two).reverse();
                password = StringUtils.merge(password, backOne.reverse().toString() + backTwo.toString().toUpperCase(), 0);
            }
            return password;
        }

        // return the most persistent files directory we can find
        @Override
        public File getDataDirectory() {
            File pref = getApplication().getExternalFilesDir(null);
            // Each candidate must exist and be writable. The external files directory is tried
            // first, then the internal files directory. The cache directory is the last choice and
            // is returned without those checks.
            if (pref == null || !pref.exists() || !pref.canWrite()) {
                pref = getApplication().getFilesDir();
                if (pref == null || !pref.exists() || !pref.canWrite()) {
                    pref = getApplication().getCacheDir();
                }
            }
            return pref;
        }


        /**
         * Compares the current UI mode type with UI_MODE_TYPE_CAR. The lifecycle callbacks call
         * this on every event, so entering or leaving car mode changes session behaviour from the
         * next callback on.
         */
        public static boolean isCarMode(Context context) {
            UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            return (manager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_CAR);
        }
    }

    /**
     * Dispatcher backed by the Android main looper; task start and stop do nothing, and startTask
     * always returns 0.
     */
    public static class MainThreadRunner implements Dispatcher {
        @Override
        public boolean isMainThread() {
            return Looper.getMainLooper() == Looper.myLooper();
        }

        @Override
        public void post(Runnable r) {
            // A new Handler per call is enough, because all of them post to the same main-thread
            // queue. Runnables posted from one thread therefore run in posting order.
            new Handler(Looper.getMainLooper()).post(r);
        }

        @Override
        public void postDelayed(Runnable r, long delay) {
            new Handler(Looper.getMainLooper()).postDelayed(r, delay);
        }

        @Override
        public void stopTask(@SuppressWarnings("unused") int cause) {
        }

        @Override
        public int startTask(String s, Object o) {
            return 0;
        }
    }

    /**
     * PreferenceStore over one private SharedPreferences file; secure strings are encrypted with
     * an AES key kept in the AndroidKeyStore. When the key cannot be loaded or created, secretKey
     * stays null and the secure methods read and write plain text instead.
     */
    public static class SecurePreferences implements PreferenceStore {

        private final SharedPreferences prefs;

        /**
         * Null after any keystore failure in the constructor; putSecureString and getSecureString
         * check it on every call.
         */
        private SecretKey secretKey;

        private SecurePreferences(Context appContext) {
            prefs = appContext.getSharedPreferences("bandcamp", Context.MODE_PRIVATE);

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // An existing SecretKeyEntry under the alias is reused, so values written in
                // earlier runs stay decryptable. For any other entry type, a new key is generated
                // under the same alias.
                if (keyStore.containsAlias("bandcamp")) {
                    KeyStore.Entry entry = keyStore.getEntry("bandcamp", null);
                    if (entry instanceof KeyStore.SecretKeyEntry) {
                        Log.i("soundshop", "Retrieved secret key for secure token storage from AndroidKeyStore");
                        secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                    } else {
                        Log.e("soundshop", "KeyStore entry for \"soundshop\" was not a SecretKeyEntry; generating a new one");
                        secretKey = generateSecretKey();
                    }
                } else {
                    secretKey = generateSecretKey();
                }
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException |
                    IOException | UnrecoverableEntryException | NoSuchProviderException |
                    InvalidAlgorithmParameterException | ParcelFormatException e) {
                secretKey = null;
                Log.e("soundshop", "Failed to initialize key store for secure prefs storage; oauth tokens will be stored in cleartext.", e);
            }
        }

        /**
         * KeyGenParameterSpec needs API 23. The key is limited to CBC with PKCS7 padding, matching
         * the "AES/CBC/PKCS7Padding" cipher used by the secure string methods. The keystore
         * requires randomized encryption by default, so init without an IV gets a fresh random IV
         * from the cipher on each encryption.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public final SecretKey generateSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
            Log.i("soundshop", "Generating secret key for secure token storage");
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("bandcamp", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            return generator.generateKey();
        }

        @Override
        public void putBoolean(String key, boolean value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return prefs.getBoolean(key, defaultValue);
        }

        @Override
        public void putSecureString(String key, String value) {
            // The ciphertext and the IV are stored as two entries, key and key + "_IV", both
            // unpadded Base64 without line breaks. On an encryption error nothing is written, so
            // any earlier value under key remains. A null value takes the cleartext branch, which
            // removes key but leaves key + "_IV" behind.
            if (value != null && secretKey != null) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    byte[] iv = cipher.getIV();
                    byte[] secret = cipher.doFinal(value.getBytes("UTF-8"));
                    String b64Secret = Base64.encodeToString(secret, Base64.NO_WRAP | Base64.NO_PADDING);
                    putString(key, b64Secret);
                    String b64IV = Base64.encodeToString(iv, Base64.NO_WRAP | Base64.NO_PADDING);
                    putString(key + "_IV", b64IV);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException e) {
                    BCLog.rootLog.error(e, "Error writing key:", key);
                }
            } else {
                BCLog.rootLog.warn("Writing secure key", key, "in cleartext");
                putString(key, value);
            }
        }

        /**
         * Decrypts only when both entries exist and a key is loaded. Otherwise the stored value is
         * returned as-is, which is how strings saved in cleartext are read back. A decryption
         * failure is logged and returns null rather than the stored text.
         */
        @Override
        public String getSecureString(String key) {
            String encValue = getString(key);
            String ivString = getString(key + "_IV");
            if (encValue != null && ivString != null && secretKey != null) {
                byte[] secret = Base64.decode(encValue, Base64.NO_WRAP | Base64.NO_PADDING);
                byte[] iv = Base64.decode(ivString, Base64.NO_WRAP | Base64.NO_PADDING);
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    IvParameterSpec ivps = new IvParameterSpec(iv);
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivps);
                    byte[] decrypted = cipher.doFinal(secret);
                    return new String(decrypted, Charset.forName("UTF-8"));
                } catch (NoSuchAlgorithmException | IllegalArgumentException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
                    BCLog.rootLog.error(e, "Error reading key:", key);
                    return null;
                }
            } else {
                BCLog.rootLog.warn("Reading secure key", key, "in cleartext");
                return encValue;
            }
        }

        @Override
        public void putLong(String key, long value) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return prefs.getLong(key, defaultValue);
        }

        /**
         * A null value removes the key instead of storing null. apply() updates the in-memory map
         * at once and writes to disk in the background.
         */
        @Override
        public void putString(String key, String value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value);
            }
            editor.apply();
        }

        @Override
        public String getString(String key) {
            return prefs.getString(key, null);
        }
    }

    public static class LocalizationHelper implements Localization {
        /**
         * The static block turns grouping on, so integer output uses the locale's grouping
         * separators; for example, 12345 prints as "12,345" in an English locale.
         */
        public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance();

        static {
            numberFormat.setGroupingUsed(true);
        }

        @Override
        public String[] getLanguages() {
            // Returns a single BCP 47 tag for the current default locale, such as "en-US", not a
            // list of all user languages.
            return new String[] {Locale.getDefault().toLanguageTag()};
        }

        /**
         * Sizes are divided by 1E06, so a 25,500,000-byte file against a 20,000,000-byte limit
         * passes 25.5 and 20.0 to the upload_file_too_big format. Image-dimension errors pass
         * width, height and the two minimums as four arguments. Any other exception falls back to
         * its localized message.
         */
        @Override
        public String getUploadErrorMessage(UploadException e) {
            if (e instanceof UploadException.FileTooBig) {
                UploadException.FileTooBig sizeEx = (UploadException.FileTooBig) e;
                double actual = sizeEx.getSize() / 1E06;
                double expected = sizeEx.getMaxSize() / 1E06;
                return AppPlatform.getApplication().getString(R.string.upload_file_too_big,
                        actual, expected);
            }
            if (e instanceof UploadException.ImageDimensionsTooSmall) {
                UploadException.ImageDimensionsTooSmall sizeEx = (UploadException.ImageDimensionsTooSmall) e;
                return AppPlatform.getApplication().getString(R.string.upload_image_too_small,
                        sizeEx.getWidth(), sizeEx.getHeight(),
                        sizeEx.getMinWidth(), sizeEx.getMinHeight());
            }
            return e.getLocalizedMessage();
        }

        @Override
        public String getDatePattern(String template) {
            // The requested fields keep their meaning, but their order and punctuation follow the
            // default locale's convention.
            return DateFormat.getBestDateTimePattern(Locale.getDefault(), template);
        }
    }

    /**
     * Every Object image parameter in this class is cast to Bitmap, so passing any other type
     * throws ClassCastException.
     */
    public static class BitmapOperations implements ImageProcessor {

        /**
         * Each thread gets its own BitmapScratch, created by initialValue on that thread's first
         * get(). A thread can therefore reuse the Canvas, Paint and rectangles without sharing
         * them with other threads.
         */
        public static ThreadLocal<BitmapScratch> scratchPool = new ThreadLocal<BitmapScratch>() {
            @Override
            public BitmapOperations.BitmapScratch initialValue() {
                return new BitmapScratch();
            }
        };

        @Override
        public Float getDensity() {
            return AppPlatform.getApplication().getApplicationContext().getResources().getDisplayMetrics().density;
        }

        @Override
        public Object scale(Object image, int width, int height) {
            // Filtering is on. createScaledBitmap may return the source bitmap itself when the
            // requested size already matches.
            return Bitmap.createScaledBitmap((Bitmap) image, width, height, true);
        }

        @Override
        public Pair<Integer, Integer> getSize(Object image) {
            Bitmap bitmap = (Bitmap) image;
            return Pair.create(bitmap.getWidth(), bitmap.getHeight());
        }

        /**
         * Holds preallocated drawing objects: three Porter-Duff transfer modes, a canvas, an
         * anti-aliased filtering paint, and an integer and a float rectangle.
         */
        public static class BitmapScratch {
            public final PorterDuffXfermode srcXfermode;
            public final PorterDuffXfermode srcInXfermode;
            public final PorterDuffXfermode srcAtopXfermode;
            public final Canvas canvas;
            public final Paint paint;
            public final Rect rect;
            public final RectF rectF;

            private BitmapScratch() {

                srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
                srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
                srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
                canvas = new Canvas();
                paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                rect = new Rect();
                rectF = new RectF();
            }
        }

        @Override
        public boolean compress(Object image, OutputStream output, float quality) {
            Bitmap bitmap = (Bitmap) image;
            // Quality is a 0-to-1 fraction truncated to a JPEG quality of 0 to 100, so 0.5 gives
            // 50 and 0.999 gives 99. Output is always JPEG, so any alpha channel is dropped.
            int quality100 = (int) (quality * 100.f);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality100, output);
        }

        @Override
        public List<ColorCount> getDominantColors(Object image, int limit) {
            // Counts exact ARGB values by reading every pixel with getPixel, so the work grows
            // with width times height. Two pixels that differ only in alpha are counted
            // separately.
            Bitmap bitmap = (Bitmap) image;

            // count how often each pixel colour occurs
            Map<Integer, Integer> colours = new HashMap<>();

            for (int x = 0; x < bitmap.getWidth(); ++x) {
                for (int y = 0; y < bitmap.getHeight(); ++y) {
                    int rgb = bitmap.getPixel(x, y);
                    Integer counter = colours.get(rgb);
                    if (counter == null) {
                        colours.put(rgb, 1);
                    } else {
                        colours.put(rgb, counter + 1);
                    }
                }
            }

            List<ColorCount> result = new ArrayList<>();
            for (Map.Entry<Integer, Integer> entry : colours.entrySet()) {
                int rgb = entry.getKey();
                // Packs the channels as decimal digit groups, so red 12, green 34 and blue 56 give
                // 12,034,056. Pixels with equal RGB but different alpha therefore produce separate
                // ColorCount entries with the same packed value. A colour is returned only if it
                // appears strictly more than limit times and ColorCount does not ignore it. The
                // list is in HashMap order, not sorted by frequency.
                double packedRgb = Color.red(rgb) * 1000000 + Color.green(rgb) * 1000 + Color.blue(rgb);
                ColorCount c = new ColorCount(packedRgb, entry.getValue());
                if (entry.getValue() > limit && !c.isIgnored()) {
                    result.add(c);
                }
            }
            return result;
        }

        @Override
        public Object decodeBitmap(File file) {
            // Returns null when the file cannot be decoded, as BitmapFactory.decodeFile does.
            return android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    /**
     * Converts between 0-to-1 float channels and Android's integer RGB and degree-based HSV.
     */
    public static class ColorConverter implements ColorConversion {
        @Override
        public float[] rgbToHsv(float red, float green, float blue) {
            float[] hsv = new float[3];
            // Channels are scaled to 0–255 by truncation, and hue is normalised to 0–1. Pure green
            // (0, 1, 0) becomes hue 120 degrees and is returned as 0.333, with saturation 1 and
            // value 1.
            Color.RGBToHSV((int) (red * 255.f), (int) (green * 255.f), (int) (blue * 255.f), hsv);
            hsv[0] = hsv[0] / 360.f;
            return hsv;
        }

        @Override
        public float[] hsvToRgb(float hue, float saturation, float value) {
            // Reverses rgbToHsv: hue is scaled back to degrees, and the resulting colour's
            // channels are divided by 255, so hue 0.333 with full saturation and value returns
            // roughly (0, 1, 0).
            float[] hsv = new float[] {hue * 360.f, saturation, value};
            int rgb = Color.HSVToColor(hsv);
            return new float[] {Color.red(rgb) / 255.f, Color.green(rgb) / 255.f, Color.blue(rgb) / 255.f};
        }
    }

    /**
     * Database implementation over a single SQLiteOpenHelper. Read blocks get a readable database
     * and transaction blocks a writable one inside a transaction, both through a DatabaseHandle.
     */
    public static class SqliteDatabaseAccess implements Database {

        /**
         * This is the schema version passed to the helper. onCreate and onUpgrade are empty, so
         * tables come from SQL that callers run through execute, and raising this number changes
         * no schema by itself.
         */
        public static int version = 1;
        private SQLiteOpenHelper helper;

        public SqliteDatabaseAccess(Context context, String name) {
            helper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        /**
         * The block must close any Results it opens. A SQLException escaping the block is logged
         * and swallowed; other exceptions propagate to the caller.
         */
        @Override
        public void runQuery(Database.ReadBlock block) {
            SQLiteDatabase database = helper.getReadableDatabase();
            Database.Handle handle = new DatabaseHandle(database);

            try {
                block.run(handle);
            } catch (SQLException e) {
                BCLog.dataLog.warn("SQL.context error", e);
            }
        }

        /**
         * The transaction commits only if the block returns normally without leaving the flag
         * failed. A SQLException, any other exception, or setFailed(true) all end in rollback,
         * because endTransaction in finally runs without setTransactionSuccessful. Only
         * SQLException is logged and swallowed.
         */
        @Override
        public void runTransaction(Database.TransactionBlock block) {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();

            try {
                Database.Handle handle = new DatabaseHandle(database);
                TransactionFlag transaction = new TransactionFlag();

                block.run(handle, transaction);
                if (!transaction.failed) {
                    database.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                BCLog.dataLog.warn("SQL.transaction error", e);
            } finally {
                database.endTransaction();
            }
        }

        /**
         * The last call wins: setFailed(true) followed by setFailed(false) lets the transaction
         * commit.
         */
        public class TransactionFlag implements Database.Transaction {
            private boolean failed;

            public TransactionFlag() {
                this.failed = false;
            }

            @Override
            public void setFailed(boolean failed) {
                this.failed = failed;
            }
        }


        public class DatabaseHandle implements Database.Handle {
            /**
             * Read from the configuration once per handle, so Platform.init must have run before a
             * handle is created. query and execute log only in DEVELOPMENT.
             */
            private final boolean debugLogging = Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT;
            private SQLiteDatabase database;
            private SQLException lastError;

            public DatabaseHandle(SQLiteDatabase db) {
                this.database = db;
            }

            /**
             * Returns null on failure instead of throwing and stores a new SQLException in
             * lastError. A non-null result wraps the cursor, and the caller must close it.
             */
            @Override
            public Database.Results query(String command, Object... args) {
                try {
                    if (Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT && debugLogging) {
                        BCLog.dataLog.debug("SQL.Database query:", command, args);
                    }
                    Cursor c = database.rawQuery(command, toStringArgs(args));
                    if (c != null) {
                        return new CursorWrapper(c);
                    } else {
                        lastError = new SQLException();
                    }
                } catch (SQLException e) {
                    lastError = new SQLException();
                }

                return null;
            }

            /**
             * Every argument is bound as text through toString(), so the Integer 5 becomes "5";
             * null elements stay null in the array.
             */
            public String[] toStringArgs(Object[] args) {
                String[] strings = new String[args.length];
                int i = 0;
                for (Object o : args) {
                    strings[i] = (o == null) ? null : o.toString();
                    ++i;
                }
                return strings;
            }

            @Override
            public Database.Results queryAll(String command) {
                // Calls query with an empty argument array, so no placeholders are bound.
                return query(command);
            }

            /**
             * Unlike query, arguments keep their Java types through execSQL, and the caught
             * SQLException itself is kept in lastError. The boolean result reports success.
             */
            @Override
            public boolean execute(String sql, Object... args) {
                try {
                    if (Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT && debugLogging) {
                        BCLog.dataLog.debug("SQL.Database update:", sql, args);
                    }
                    database.execSQL(sql, args);
                    return true;
                } catch (SQLException e) {
                    lastError = e;
                }
                return false;
            }

            @Override
            public boolean executeSimple(String sql) {
                return execute(sql);
            }
        }

        /**
         * Results backed by an Android Cursor. next() must be called once before the first row is
         * read, and it returns false for an empty result.
         */
        public class CursorWrapper implements Database.Results {

            private Cursor cursor;

            public CursorWrapper(Cursor c) {
                this.cursor = c;
            }

            @Override
            public boolean next() {
                return cursor.moveToNext();
            }

            @Override
            public Object getValueAt(int column) {
                // Maps the column's storage class to a boxed value. Floats come back as Float,
                // narrowed from the stored double; integers come back as Long and text as String.
                // Blobs, NULLs and unknown types all return null.
                int type = cursor.getType(column);
                switch (type) {
                    case Cursor.FIELD_TYPE_BLOB:
                        return null; // not implementing blob
                    case Cursor.FIELD_TYPE_NULL:
                        return null;
                    case Cursor.FIELD_TYPE_FLOAT:
                        return cursor.getFloat(column);
                    case Cursor.FIELD_TYPE_INTEGER:
                        return cursor.getLong(column);
                    case Cursor.FIELD_TYPE_STRING:
                        return cursor.getString(column);
                    default:
                        return null;
                }
            }

            public boolean isNullAt(int index) {
                return cursor.isNull(index);
            }

            public boolean isNullByName(String column) {
                return cursor.isNull(getColumnIndex(column));
            }

            /**
             * Returns -1 for an unknown column name, and the ByName methods pass that index
             * straight to the cursor.
             */
            @Override
            public int getColumnIndex(String column) {
                return cursor.getColumnIndex(column);
            }

            @Override
            public int getIntAt(int column) {
                return cursor.getInt(column);
            }

            @Override
            public int getIntByName(String column) {
                return cursor.getInt(getColumnIndex(column));
            }

            @Override
            public float getFloatAt(int column) {
                return cursor.getFloat(column);
            }

            @Override
            public float getFloatByName(String column) {
                return cursor.getFloat(getColumnIndex(column));
            }

            @Override
            public long getLongAt(int column) {
                return cursor.getLong(column);
            }

            @Override
            public long getLongByName(String column) {
                return cursor.getLong(getColumnIndex(column));
            }

            /**
             * The OrNull variants test for SQL NULL first, because the primitive getters cannot
             * represent a missing value.
             */
            @Override
            public Long getLongOrNullAt(int index) {
                return isNullAt(index) ? null : getLongAt(index);
            }

            @Override
            public Long getLongOrNullByName(String column) {
                return isNullByName(column) ? null : getLongByName(column);
            }

            @Override
            public Integer getIntegerOrNullAt(int index) {
                return isNullAt(index) ? null : getIntAt(index);
            }

            @Override
            public String getStringAt(int column) {
                return cursor.getString(column);
            }

            @Override
            public String getStringByName(String column) {
                int index = getColumnIndex(column);
                return (cursor.isNull(index)) ? null : cursor.getString(index);
            }

            @Override
            public void close() {
                cursor.close();
            }
        }

        @SuppressWarnings("unused")
        public SQLiteOpenHelper getHelper() {
            return helper;
        }
    }

    /**
     * Registers itself with ConnectivityChecker during construction, so creating it needs the
     * ApplicationProvider already set. Each status query goes straight to the checker, and changes
     * are republished to observers of the named observable.
     */
    public static class NetworkMonitor implements NetworkStatus, ConnectivityChecker.Listener {

        private final NamedObservable observable;

        public NetworkMonitor() {
            observable = new NamedObservable("NetworkStatus");
            ConnectivityChecker.getInstance().register(getApplication().getApplicationContext(), this);
            BCLog.apiLog.debug("Network state at init", getNetworkType());
        }

        @Override
        public boolean isOnline() {
            return ConnectivityChecker.getInstance().isOnline();
        }

        @Override
        public boolean isWifi() {
            return ConnectivityChecker.getInstance().isWifi();
        }

        /**
         * An online Wi-Fi connection gives Wifi, any other online connection gives Mobile, and no
         * connection gives Offline.
         */
        @Override
        public ConnectivityEvent getNetworkType() {
            if (ConnectivityChecker.getInstance().isOnline()) {
                if (ConnectivityChecker.getInstance().isWifi()) {
                    return ConnectivityEvent.Wifi;
                } else {
                    return ConnectivityEvent.Mobile;
                }
            } else {
                return ConnectivityEvent.Offline;
            }
        }

        /**
         * getNetworkType is evaluated twice, once for the log and once for observers. If the
         * connection changes between the two calls, the two values can differ.
         */
        @Override
        public void notifyNetworkChange() {
            BCLog.apiLog.warn("Network: new state", getNetworkType());
            observable.notifyObservers(getNetworkType());
        }

        @Override
        public void addObserver(Observer observer) {
            observable.addObserver(observer);
        }

        @Override
        public void removeObserver(Observer observer) {
            observable.deleteObserver(observer);
        }

        @Override
        public NamedObservable getObservable() {
            return observable;
        }
    }

    /**
     * get() is called on every getApplication call, and callers dereference its result without a
     * null check.
     */
    public interface ApplicationProvider {
        Application get();
    }

}
