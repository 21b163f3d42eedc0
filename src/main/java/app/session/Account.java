package app.session;

import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.util.NamedObservable;

import java.util.LinkedHashSet;
import java.util.Set;

import app.auth.LoginController;
import app.connectivity.ConnectionManager;
import app.settings.FanSettings;

/**
 * The signed-in fan's account as the app knows it: who they are comes from the session's fan info
 * (bootstrap and newness answers), the rest from the settings cached on the device.
 */
public class Account {

    /**
     * The app's event channel: account changes (login, logout) and what the subscriptions follow.
     */
    public final NamedObservable subscriptionsObserver;

    private final FanSettings settings;

    public Account(NamedObservable appEvents, FanSettings settings) {
        this.subscriptionsObserver = appEvents;
        this.settings = settings;
    }

    public boolean isLoggedIn() {
        return LoginController.isLoggedIn();
    }

    /**
     * Loads the session again, e.g. after the impersonated fan changed.
     */
    public void refresh() {
        ConnectionManager.getInstance().retry(null);
    }

    /** 0 while signed out or not yet known. */
    public long getFanId() {
        FanInfo info = UserSession.getFanInfo();
        return info != null ? info.getID() : 0;
    }

    public String getUsername() {
        FanInfo info = UserSession.getFanInfo();
        return info != null ? info.getUsername() : null;
    }

    /** The fan's name, or the username when no name is set. */
    public String getDisplayName() {
        FanInfo info = UserSession.getFanInfo();
        return info != null ? info.getDisplayName() : null;
    }

    /** 0 when the fan has no image. */
    public long getImageId() {
        FanInfo info = UserSession.getFanInfo();
        return info != null && info.getImageID() != null ? info.getImageID() : 0;
    }

    /** The primary email. */
    public String getEmail() {
        FanInfo info = UserSession.getFanInfo();
        return info != null ? info.getPrimaryEmail() : null;
    }

    /** The primary email and the others cached for the account. */
    public Set<String> getEmails() {
        Set<String> emails = new LinkedHashSet<>();
        String primary = getEmail();
        if (primary != null && !primary.isEmpty()) {
            emails.add(primary);
        }
        for (String email : settings.getIdentityEmails()) {
            if (email != null && !email.isEmpty()) {
                emails.add(email);
            }
        }
        return emails;
    }

    /** The email list is left out of a signed-in fan's settings while the account has no email to show. */
    public boolean isEmailSettingsHidden() {
        return getFanId() > 0 && getEmails().isEmpty();
    }

    /** Card and address can be saved for a fan the session knows. */
    public boolean canSavePaymentDetails() {
        return getFanId() > 0;
    }
}
