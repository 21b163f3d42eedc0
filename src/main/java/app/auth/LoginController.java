package app.auth;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.androix.auth.model.AuthReferrer;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.account.AccountChangeEvent;
import app.account.LoggedInEvent;
import app.api.collection.CollectionSyncStore;
import app.connectivity.ConnectionManager;
import app.impersonation.ImpersonationManager;
import app.session.UserSession;
import app.stats.StatsController;

/**
 * The app's logged-in state: tells loginObservable when someone logs in (LoggedInEvent) or out
 * (AccountChangeEvent), asks for a login where something needs one, and logs out.
 */
public class LoginController {

    private static final BCLog LOG = BCLog.loginLog;

    public static final NamedObservable loginObservable = new NamedObservable("login");

    private static final LoginController instance = new LoginController();

    private AuthReferrer referrer = AuthReferrer.NONE;
    private LoginCallback pendingCallback;
    private Promise<Boolean> pendingLogin;

    public static LoginController getInstance() {
        return instance;
    }

    public static boolean isLoggedIn() {
        return Login.getInstance().isLoggedIn();
    }

    /** Where the next login was asked for from. */
    public synchronized void setReferrer(AuthReferrer referrer) {
        this.referrer = referrer != null ? referrer : AuthReferrer.NONE;
    }

    public synchronized AuthReferrer getReferrer() {
        return referrer;
    }

    /**
     * The text the login screen shows an artist account about what was asked for, from the
     * pending login's callback; null without one.
     */
    public synchronized CharSequence getArtistMessage(ArtistAccountOption account) {
        return pendingCallback != null ? pendingCallback.getPromptText(account) : null;
    }

    /**
     * A fan's email settings are theirs alone: not loaded while an admin impersonates someone.
     */
    public boolean canLoadEmailOpts() {
        return isLoggedIn() && ImpersonationManager.getInstance().getImpersonationId() == null;
    }

    public void onEmailOptsSkipped() {
        LOG.info("email options not loaded");
        StatsController.getInstance().recordEvent("settings_email_opts_skipped");
    }

    /**
     * Opens the login screen unless already logged in. Returns null when logged in; otherwise a
     * promise that resolves true once logged in (after the callback ran) and fails if the login
     * screen is left without logging in.
     */
    public Promise<Boolean> requireLogin(LoginCallback callback, AuthAction action) {
        if (isLoggedIn()) {
            return null;
        }
        Promise<Boolean> login = new Promise<>();
        Promise<Boolean> previous;
        synchronized (this) {
            previous = pendingLogin;
            pendingCallback = callback;
            pendingLogin = login;
        }
        if (previous != null) {
            previous.reject("login superseded", null);
        }
        setReferrer(action != null ? action.getReferrer() : AuthReferrer.NONE);
        Context context = FanApp.getInstance();
        if (action != null && action.getTarget() != null) {
            Toast.makeText(context, action.getTarget(), Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(context, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return login;
    }

    /**
     * The login screen logged someone in (signedUp: with a new account): the app learns who they
     * are, and a pending requireLogin completes.
     */
    public void onAuthenticated(boolean signedUp) {
        LoginCallback callback;
        Promise<Boolean> login;
        synchronized (this) {
            callback = pendingCallback;
            login = pendingLogin;
            pendingCallback = null;
            pendingLogin = null;
        }
        LOG.info("logged in; new account:", signedUp);
        // the feed so far was a visitor's (or another fan's); the fan's own loads next
        FeedController.getInstance().clearCache();
        loginObservable.notifyObservers(new LoggedInEvent());
        ConnectionManager.getInstance().refresh();
        if (callback != null) {
            if (signedUp) {
                callback.onSignedUp();
            } else {
                callback.onLoggedIn();
            }
        }
        if (login != null) {
            login.resolve(true);
        }
    }

    /** The login screen was left without logging in. */
    public void onAuthCancelled() {
        Promise<Boolean> login;
        synchronized (this) {
            login = pendingLogin;
            pendingCallback = null;
            pendingLogin = null;
        }
        if (login != null) {
            login.reject("login cancelled", null);
        }
    }

    /**
     * Logs out: the tokens, the fan's session, their feed and their synced collection and
     * playlists leave the device.
     */
    public void logout() {
        Login.getInstance().logout();
        UserSession.clear();
        FeedController.getInstance().clearCache();
        new CollectionSyncStore().reset();
        ModelController.getInstance().clearPlaylists();
        Platform.getConfiguration().clearSession();
        loginObservable.notifyObservers(new AccountChangeEvent());
    }
}
