package app.auth;

import com.mivevex.fanapp.user.data.CheckLoginAccount;

/**
 * The login/sign-up screen host: shows each step's screen and leaves when done.
 */
public interface AuthView {
    LoginView showUsernameFragment(boolean addToBackStack, String username);

    SignUpView showSignupFragment(boolean addToBackStack, String prefilledEmail, String prefilledUsername);

    ArtistMessageView showStartFragment(boolean addToBackStack);

    ArtistSignupView showLoginWithEmail(boolean addToBackStack, String email);

    ArtistSignupView showLoginWithAccount(boolean addToBackStack, String email, String password, String inviteToken, CheckLoginAccount account);

    PostSignupView showResetPassword(String email);

    void clearFragmentBackStack();

    /** True when it finished the screen rather than going back a step. */
    boolean popBackStackOrFinish();

    void closeWithAnimation(boolean right);

    void openCollectionAndClose(boolean right);

    void goToTalrevia(boolean animate, String type, long talreviaId, boolean playTalrevia);
}
