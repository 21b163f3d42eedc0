package com.mivevex.androix.root;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.model.FanTestSession;

import app.auth.LoginController;
import services.AppServices;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test plumbing for screen and controller tests: a seed fan's sign-in as the login screen does it,
 * waiting for promises, RootActivity on its own (as Splash opens it), the app's route intents
 * delivered to it the way the system hands them back, and the texts a screen shows.
 */
public final class ScreenHost {
    public final ActivityController<RootActivity> root;
    private static final java.util.List<ScreenHost> open = new java.util.ArrayList<>();

    private ScreenHost(ActivityController<RootActivity> root) {
        this.root = root;
    }

    /**
     * Signs a seed fan in as the login screen does: the previous account leaves (statics outlive
     * Robolectric's application), Login trades the password for tokens, LoginController tells
     * the app, and the newness answer names the fan.
     */
    public static void signIn(String username, String password) throws Exception {
        LoginController.getInstance().logout();
        FanTestSession.login(username, password);
        LoginController.getInstance().onAuthenticated(false);
        if (!idleUntil(() -> username.equals(AppServices.getAccount().getUsername()), 10000)) {
            throw new AssertionError("the session never named " + username);
        }
    }

    /**
     * Waits for the promise and gives its value; fails with its error. It waits for a callback of
     * its own, which runs after those the app added (which store what the promise brought).
     */
    public static <T> T await(Promise<T> promise) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        promise.onCompletion(() -> done.set(true));
        if (!idleUntil(done::get, 15000)) {
            throw new AssertionError("the promise never completed");
        }
        if (promise.rejected) {
            throw new AssertionError("rejected: " + promise.errorMessage, promise.error);
        }
        return promise.value;
    }

    /** Waits for the promise to fail and gives its error (null when it failed without one). */
    public static Throwable awaitError(Promise<?> promise) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        promise.onCompletion(() -> done.set(true));
        if (!idleUntil(done::get, 15000)) {
            throw new AssertionError("the promise never completed");
        }
        if (!promise.rejected) {
            throw new AssertionError("resolved with " + promise.value);
        }
        return promise.error;
    }

    /** Opens RootActivity as the splash screen does, and lets its first screen load. */
    public static ScreenHost open() throws InterruptedException {
        closeAll();
        Intent intent = new Intent(Robolectric.setupActivity(android.app.Activity.class), RootActivity.class);
        ScreenHost host = new ScreenHost(Robolectric.buildActivity(RootActivity.class, intent).setup());
        open.add(host);
        idleFor(300);
        return host;
    }

    /**
     * Closes the screens opened so far, so that they stop following the app's singletons (which
     * outlive a test) into the next test. Tests that open screens call it when they end.
     */
    public static void closeAll() {
        for (ScreenHost host : open) {
            try {
                host.root.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        open.clear();
    }

    /**
     * Runs an app navigation call (FanApp.openBand ...) and hands the intent it starts back to
     * RootActivity, as the system does for its singleTop route intents.
     */
    public void navigate(Consumer<FanApp> call) throws InterruptedException {
        call.accept(FanApp.getInstance());
        root.newIntent(takeStartedIntent());
        idleFor(100);
    }

    /** The intent the app started last (from the root or the application); fails without one. */
    public Intent takeStartedIntent() {
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(FanApp.getInstance()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return next;
    }

    /**
     * Taps the list row (the child of a RecyclerView) that shows the text, as a finger would.
     */
    public void tapRowWithText(String text) {
        View view = find(root.get().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + texts());
        }
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the shown view with the text (or the clickable view holding it). */
    public void tapText(String text) {
        View view = find(root.get().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The first shown view of the type on the screen, or null. */
    public <T extends View> T first(Class<T> type) {
        return first(root.get().getWindow().getDecorView(), type);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All visible texts under the root's window, one per line. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        collect(root.get().getWindow().getDecorView(), out);
        return out.toString();
    }

    /** Waits (running the main looper) until the screen shows the text; false on time-out. */
    public boolean waitForText(String text, long millis) throws InterruptedException {
        return idleUntil(() -> texts().contains(text), millis);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Runs the main looper until the condition holds; false when the time runs out. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        return AppStartTest.idleUntil(condition, millis);
    }

    public static void idleFor(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }
}
