package app.auth;

import com.mivevex.androix.auth.model.ArtistAccountOption;

/**
 * Finishes what needed a login once the fan has logged in or signed up.
 */
public interface LoginCallback {
    void onLoggedIn();

    void onSignedUp();

    /** The text of the login prompt; primaryAccount is the fan's artist account, if any. */
    CharSequence getPromptText(ArtistAccountOption primaryAccount);
}
