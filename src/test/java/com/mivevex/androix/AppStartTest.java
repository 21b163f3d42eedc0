package com.mivevex.androix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.view.SplashActivity;
import com.mivevex.androix.widget.OfflineMessageView;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.auth.LoginController;
import app.connectivity.ConnectivityChecker;
import app.feed.FeedFragment;
import app.signup.LoginFragment;
import services.AppServices;
import stubserver.StubServer;

/**
 * The start: the host (Robolectric) creates FanApp and launches the launcher activity against the
 * stand-in server; SplashActivity bootstraps and opens RootActivity on the feed. Prints the screen
 * and writes target/start-screen.png (drawn by Robolectric's native graphics). The static helpers
 * serve the other tests of the start and the login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = startStandIn();
    }

    @After
    public void stopServer() {
        logOut();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void splashBootstrapsAndOpensTheFeed() throws Exception {
        logIn("ada", "tidepool-42");
        ActivityController<RootActivity> root = launch();
        StringBuilder screen = new StringBuilder();
        describe(root.get().getWindow().getDecorView(), screen, "");
        System.out.println("== Screen ==\n" + screen);
        writePicture(root.get());
        // Ada follows Glass Harbor and the label Low Tide Records (Night Ferry's), and the fan bram
        String feed = storyTexts(root.get(), StoryGroup.FEED);
        assertTrue(feed, feed.contains("New release from Low Tide Records"));
        assertTrue(feed, feed.contains("Crossing"));
        assertTrue(feed, feed.contains("Harbour Static"));
        assertTrue(feed, feed.contains("Pump Organ Hymns"));
        assertTrue(screen.toString(), screen.toString().contains("New release from Low Tide Records"));
        assertTrue(storyTexts(root.get(), StoryGroup.FEATURED).contains("New & notable"));
    }

    @Test
    public void withTheServerStoppedTheFeedShowsTheOfflineNotice() throws Exception {
        server.stop();
        server = null;
        // a fresh start's connectivity check (ConnectivityChecker.start) finds no server
        ConnectivityChecker.getInstance().check();
        ActivityController<RootActivity> root = launch();
        assertFalse(Platform.getNetwork().isOnline());
        OfflineMessageView notice = find(root.get().getWindow().getDecorView(), OfflineMessageView.class);
        assertNotNull("no offline notice", notice);
        assertTrue(notice.isShown());
        StringBuilder text = new StringBuilder();
        describe(notice, text, "");
        assertTrue(text.toString(), text.toString().contains(root.get().getString(R.string.util_label_offline_alert)));
    }

    @Test
    public void tapToReloadBringsTheFeedBackOnceTheServerIsThere() throws Exception {
        int port = server.getPort();
        server.stop();
        ConnectivityChecker.getInstance().check();
        ActivityController<RootActivity> root = launch();
        View reload = root.get().findViewById(R.id.offline_message_reload_prompt);
        assertTrue(reload.isShown());

        server = new StubServer(port);
        server.start();
        reload.performClick();
        assertTrue(idleUntil(() -> Platform.getNetwork().isOnline(), 10000));
        idle(1000);
        assertTrue(storyTexts(root.get(), StoryGroup.FEATURED).contains("New & notable"));
        OfflineMessageView notice = find(root.get().getWindow().getDecorView(), OfflineMessageView.class);
        assertTrue(notice == null || !notice.isShown());
    }

    /**
     * Starts the stand-in server on a free port and points the app's server setting at it. Android
     * runs the manifest's content providers (Firebase's start-up) before the app; Robolectric
     * doesn't, so that is done here once.
     */
    public static StubServer startStandIn() throws Exception {
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.mivevex.androix.firebaseinitprovider");
        }
        logOut(); // what an earlier test left logged in
        StubServer server = new StubServer(0);
        server.start();
        API.setDevSubdomain("127.0.0.1:" + server.getPort());
        // the connectivity check outlives earlier tests' applications: let it see this server
        ConnectivityChecker.getInstance().check();
        idleUntil(() -> Platform.getNetwork().isOnline(), 5000);
        return server;
    }

    /** Logs in on the app's login screen (AuthActivity's LoginFragment), as a fan does. */
    public static void logIn(String username, String password) throws Exception {
        logIn(Robolectric.buildActivity(AuthActivity.class).setup(), username, password);
    }

    /** Logs in on this login screen. */
    public static void logIn(ActivityController<AuthActivity> auth, String username, String password) throws Exception {
        LoginFragment login = (LoginFragment) auth.get().getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        login.usernameField.setText(username);
        login.passwordField.setText(password);
        login.getView().findViewById(R.id.login_button).performClick();
        assertTrue("login of " + username + " failed", idleUntil(() -> Login.getInstance().isLoggedIn() && auth.get().isFinishing(), 15000));
        auth.pause().stop().destroy();
        // the app learns who logged in from its next newness answer
        assertTrue(idleUntil(() -> username.equals(AppServices.getAccount().getUsername()), 10000));
    }

    /** Logs out where a test left a fan logged in: the app's statics outlive its Application. */
    public static void logOut() {
        if (Login.getInstance().isLoggedIn()) {
            LoginController.getInstance().logout();
        }
    }

    /** Launches SplashActivity and follows its start of RootActivity, waiting for the network. */
    public static ActivityController<RootActivity> launch() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("SplashActivity started nothing", next);
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
        idle(3000);
        return root;
    }

    /** Runs the main looper while background requests finish. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The first view of this type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The texts of every row of the feed page of this story group, each bound by the feed's own
     * adapter (the screen shows only the first rows).
     */
    public static String storyTexts(RootActivity activity, StoryGroup group) {
        FeedFragment page = feedPage(activity.getSupportFragmentManager(), group);
        assertNotNull("no feed page for " + group.getName(), page);
        RecyclerView list = page.recyclerView;
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            describe(holder.itemView, out, "");
        }
        return out.toString();
    }

    private static FeedFragment feedPage(FragmentManager manager, StoryGroup group) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof FeedFragment && ((FeedFragment) fragment).storySource.group.equals(group)) {
                return (FeedFragment) fragment;
            }
            FeedFragment inner = fragment.isAdded() ? feedPage(fragment.getChildFragmentManager(), group) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    public static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent + "  ");
            }
        }
    }

    static void writePicture(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("No picture of the screen: " + e);
        }
    }
}
