package app.auth;

import com.mivevex.androix.auth.model.AuthReferrer;

/**
 * Why a login is asked for: the message shown, and the referrer the login is counted under.
 */
public interface AuthAction {
    String getTarget();

    AuthReferrer getReferrer();
}
