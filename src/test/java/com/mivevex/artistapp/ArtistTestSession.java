package com.mivevex.artistapp;

import com.mivevex.androix.AppStartTest;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.Login;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test plumbing of the artist-app tests: the stand-in server, the artist login (a token login
 * followed by the artist app's login sync), blocking calls off the main thread, and waiting for
 * the main looper.
 */
public final class ArtistTestSession {

    /** The seed band member and his band. */
    public static final String USERNAME = "dev";
    public static final String PASSWORD = "backline-55";
    public static final long BAND_ID = 2001;

    private ArtistTestSession() {}

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0);
        server.start();
        API.setDevSubdomain("127.0.0.1:" + server.getPort());
        return server;
    }

    /** Logs out of the artist app and the API; statics outlive Robolectric's application. */
    public static void logout() {
        SyncController.getInstance().onLogout();
        Login.getInstance().logout();
    }

    public static void login(String username, String password) throws Exception {
        offMain(() -> {
            Login.getInstance().login(username, password, "");
            return null;
        });
    }

    /** The artist app's login: the token, then the login sync, applied on the main thread. */
    public static void loginArtist() throws Exception {
        login(USERNAME, PASSWORD);
        offMain(() -> {
            SyncController.getInstance().doLoginSync();
            return null;
        });
        if (!idleUntil(() -> User.current() != null && User.current().getSelectedBand() != null, 10000)) {
            throw new AssertionError("the login sync selected no band");
        }
    }

    public static <T> T call(ApiRequest<T> request) throws Exception {
        return offMain(request::call);
    }

    /** Runs a blocking call on another thread; its exception is thrown as it is. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        } finally {
            executor.shutdown();
        }
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return AppStartTest.idleUntil(condition, timeoutMillis);
    }
}
