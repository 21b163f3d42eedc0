package app.auth;

import com.mivevex.androix.auth.model.ArtistAccountOption;

/**
 * Runs the login and sign-up steps for the auth screens.
 */
public interface LoginPresenter {
    void attachView(AuthView view);

    void attachView(LoginView view);

    void detachView(LoginView view);

    /** Tears down when the auth screen goes; a login never finished counts as cancelled. */
    void teardown();

    /** True when the presenter took the back press. */
    boolean handleBackPress();

    // Where to go after logging in

    void onCameFromFeed();

    void openTalrevia(String type, long talreviaId, boolean play);

    void goToLanding();

    void goToCollection();

    // Starting points

    void startSignup(boolean forSignup, String email, String emailSignature);

    void startPrivateSignup(boolean forSignup);

    void handleSignupToken(String email, String signupToken, String signupTokenSignature);

    // Login step

    void onUsernameEntered(String username);

    void onPasswordChanged(String password);

    void login(String username, String password, String authCode);

    void onSignUpRequested();

    void onNotAFanSignUp();

    String getUsername();

    String getEmail();

    void setEmail(String email);

    // Sign-up step

    void onEmailChanged(String email);

    void onUsernameChanged(String username);

    void validatePassword(String password);

    void onTosChecked(boolean checked);

    void selectArtistAccount(ArtistAccountOption account);

    void signUp(String email, String password, String username);

    void signUpWithArtistAccount(String email, String password, String username, long userId);

    void onLoginClicked();

    void onLogInSelected();

    void onPostSignupConfirmed();

    // Artist account steps

    void createArtistAccount();

    void cancelArtistSignup();

    void updateUsername(String username);

    void setTermsAccepted(boolean accepted);

    void signupArtist(String email, String password, String username, long userId);
}
