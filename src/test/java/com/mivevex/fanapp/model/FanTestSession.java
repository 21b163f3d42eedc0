package com.mivevex.fanapp.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.view.SplashActivity;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.api.collection.BandCache;
import app.connectivity.ConnectivityChecker;
import app.session.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.playlist.PlaylistSyncController;
import stubserver.StubServer;

/**
 * Test plumbing shared by the collection and playlist tests: the stand-in server, a seed fan's
 * login, a model on the test's own database, and waiting for the main looper.
 */
public final class FanTestSession {

    private FanTestSession() {}

    /** Starts the stand-in server on a free port, points the app at it and goes online on wifi. */
    public static StubServer startServer() throws Exception {
        // Android runs Firebase's start-up provider before the app; Robolectric doesn't
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mivevex.androix.firebaseinitprovider");
        }
        StubServer server = new StubServer(0);
        server.start();
        API.setDevSubdomain("127.0.0.1:" + server.getPort());
        network(ConnectivityManager.TYPE_WIFI);
        return server;
    }

    /**
     * Puts the device on a connected network of this type (ConnectivityManager.TYPE_*) and lets the
     * app's connectivity check reach the server. The checker keeps the manager of the first
     * application of the test run, so that one is set.
     */
    public static void network(int type) throws Exception {
        Field field = ConnectivityChecker.class.getDeclaredField("manager");
        field.setAccessible(true);
        ConnectivityManager manager = (ConnectivityManager) field.get(ConnectivityChecker.getInstance());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        ConnectivityChecker.getInstance().check();
        if (!idleUntil(() -> Platform.getNetwork().isOnline(), 10000)) {
            throw new AssertionError("the app does not see the server");
        }
        Platform.getNetwork().notifyNetworkChange();
    }

    /**
     * Drops the model singleton kept from an earlier test (statics outlive Robolectric's
     * application), so the next getInstance opens this test's empty database.
     */
    public static void freshModel() throws Exception {
        for (String name : new String[] {"instance", "database"}) {
            Field field = ModelController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // a playlist sync cut off by an earlier test's end (its next page was posted to the main
        // looper, which Robolectric empties between tests) would keep its lock
        for (String name : new String[] {"fullSyncRunning", "updateRunning"}) {
            Field field = PlaylistSyncController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(PlaylistSyncController.getInstance(), false);
        }
    }

    /** Logs a seed fan in through the app's Login, off the main thread as the app does. */
    public static void login(String username, String password) throws Exception {
        offMain(() -> {
            Login.getInstance().login(username, password, "");
            return null;
        });
    }

    /** Syncs the fan's collection into the model through BandCache; returns the sync's error. */
    public static Throwable syncCollection() throws Exception {
        final Throwable[] result = new Throwable[1];
        final boolean[] done = new boolean[1];
        BandCache.getInstance().sync(error -> {
            result[0] = error;
            done[0] = true;
        });
        if (!idleUntil(() -> done[0], 20000)) {
            throw new AssertionError("collection sync did not finish");
        }
        return result[0];
    }

    /** Waits until the promise has its value or error and its callbacks have run; returns it. */
    public static <T extends Promise<?>> T settle(T promise) throws InterruptedException {
        if (!idleUntil(() -> promise.resolved || promise.rejected, 10000)) {
            throw new AssertionError("no answer");
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    /**
     * Ends a test: closes the activities it launched, logs the fan out (Login keeps its token in a
     * static, which would carry the login into the next test) and stops the server.
     */
    public static void end(StubServer server) {
        closeActivities();
        Login.getInstance().logout();
        UserSession.clear(); // as the app's logout does; the fan info is a static too
        if (server != null) {
            server.stop();
        }
    }

    /** Activities launchRoot started, for closeActivities. */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Starts the app at SplashActivity and follows it to RootActivity, as AppStartTest does. */
    public static ActivityController<RootActivity> launchRoot() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        launched.add(splash);
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idleUntil(() -> false, 100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("SplashActivity started nothing");
        }
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
        launched.add(root);
        idleUntil(() -> false, 2000);
        return root;
    }

    /**
     * Ends the activities launchRoot started, so their screens stop observing the app's
     * singletons, which outlive the test.
     */
    public static void closeActivities() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        launched.clear();
    }

    /** The visible texts under the view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Runs a blocking call on another thread and returns its result. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(30, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return AppStartTest.idleUntil(condition, timeoutMillis);
    }
}
