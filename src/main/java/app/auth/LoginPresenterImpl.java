/*
 * Drives every auth step from one object. Views come from the AuthView host and are kept in
 * fields, while each step's input (login username, password, email, sign-up username, terms)
 * builds up in shared fields that later steps read, so call order matters: onUsernameEntered or
 * onEmailChanged must fill lastCheck before a NotAFan refusal can offer artist accounts. Every
 * server call goes through background(), and its handler tests the view it updates for null, since
 * the screen may have gone meanwhile. A successful login or sign-up sets authenticated and
 * notifies LoginController, and teardown reports a cancel otherwise before dropping all views.
 */
package app.auth;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.fanapp.user.data.CheckEmailResponse;
import com.mivevex.fanapp.user.data.CheckLoginAccount;
import com.mivevex.fanapp.user.data.CheckLoginResponse;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.api.UserApi;
import app.validation.SignupErrorFields;
import platform.NetworkStatus;

/**
 * Runs the auth screens: logging in (with a two-factor code when the account has one), signing up
 * a fan account (also for someone who already has an artist account), and where to go once done.
 * Server calls run in the background; views are only touched on the main thread.
 */
public class LoginPresenterImpl implements LoginPresenter {

    private static final BCLog LOG = BCLog.loginLog;
    /**
     * Only length is checked: a 7-character password gets the invalid-password error and an
     * 8-character one passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * Tested before server calls. Offline, the lookups are skipped silently, while login and
     * submitSignUp show the offline alert.
     */
    private final NetworkStatus network;
    private final LoginController controller;

    /**
     * Each view is null until its step is shown and again after teardown, so every result handler
     * tests its view before using it.
     */
    private AuthView authView;
    private LoginView loginView;
    private SignUpView signUpView;
    private ArtistSignupView artistSignupView;
    private ArtistMessageView artistMessageView;
    private PostSignupView postSignupView;

    private String username;
    /**
     * Kept from the last login attempt so createArtistAccount can hand it to the artist sign-up
     * screen.
     */
    private String password;
    private String email;
    /**
     * The username typed on the sign-up or artist sign-up step, kept apart from the login
     * username.
     */
    private String signupUsername;
    /**
     * Shared by the fan and artist sign-up forms; the value at submit time is what gets sent.
     */
    private boolean termsAccepted;
    /**
     * Latest check_login answer, from either the login step or the email check; onLoginRefused
     * reads it to decide whether to offer artist accounts.
     */
    private CheckLoginResponse lastCheck;
    /**
     * Starts empty rather than null, so createArtistAccount can call isEmpty on it directly.
     */
    private List<ArtistAccountOption> artistAccounts = Collections.emptyList();
    private ArtistAccountOption selectedArtistAccount;
    /**
     * Sent with every sign-up request; null unless handleSignupToken ran.
     */
    private String signupToken;
    private String signupTokenSignature;
    /** Counts email checks, so an answer to an older one is dropped. */
    private int emailCheck;

    /**
     * Only changes the close animation's direction in leave.
     */
    private boolean cameFromFeed;
    private String goToType;
    private long goToId;
    private boolean goToPlay;
    private boolean goToCollection;
    /**
     * Set only by loggedIn; teardown reads it to tell a finished login from a cancelled one.
     */
    private boolean authenticated;

    public LoginPresenterImpl(NetworkStatus network, LoginController controller) {
        this.network = network;
        this.controller = controller;
    }

    /**
     * Work for a background thread; any Exception it throws is caught and handed to the Result.
     */
    private interface Call<T> {
        T run() throws Exception;
    }

    private interface Result<T> {
        /**
         * Gets the value or the error: on failure value is null and error is set.
         */
        void onResult(T value, Exception error);
    }

    /** Runs the call in the background and hands its outcome to the main thread. */
    private static <T> void background(final Call<T> call, final Result<T> result) {
        AsyncTask.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                // Catching here keeps a failing call from ending the background task without a
                // result; the handler always runs.
                value = call.run();
            } catch (Exception e) {
                error = e;
            }
            final T finalValue = value;
            final Exception finalError = error;
            // The outcome is copied to final locals so the posted lambda can capture it.
            Platform.getDispatcher().post(() -> result.onResult(finalValue, finalError));
        });
    }

    private static boolean isEmpty(String text) {
        // Whitespace counts as empty, so a username of only spaces starts no lookup.
        return text == null || text.trim().isEmpty();
    }

    private static List<ValidationError> validationErrors(Exception error) {
        // Field errors come only from a server error response; any other failure gives null, and
        // callers fall back to a general message.
        if (error instanceof GsonErrorResponseException) {
            return ((GsonErrorResponseException) error).getErrorResponse().getValidationErrors();
        }
        return null;
    }

    @Override
    public void attachView(AuthView view) {
        authView = view;
    }

    @Override
    public void attachView(LoginView view) {
        loginView = view;
    }

    @Override
    public void detachView(LoginView view) {
        // Only the view being detached is cleared, so a newer login view attached meanwhile stays.
        if (loginView == view) {
            loginView = null;
        }
    }

    @Override
    public void teardown() {
        // Leaving without logging in or signing up rejects the promise requireLogin handed out.
        if (!authenticated) {
            controller.onAuthCancelled();
        }
        authView = null;
        loginView = null;
        signUpView = null;
        artistSignupView = null;
        artistMessageView = null;
        postSignupView = null;
    }

    /** On the "check your email" step, back leaves as the button does. */
    @Override
    public boolean handleBackPress() {
        // postSignupView is set only after a successful sign-up, so back is taken over on the
        // email-confirmation step alone.
        if (postSignupView != null) {
            leave();
            return true;
        }
        return false;
    }

    // Where to go after logging in

    @Override
    public void onCameFromFeed() {
        cameFromFeed = true;
    }

    @Override
    public void openTalrevia(String type, long talreviaId, boolean play) {
        goToType = type;
        goToId = talreviaId;
        goToPlay = play;
    }

    @Override
    public void goToLanding() {
        // Clears both destinations, so leave falls through to just closing the screen.
        goToType = null;
        goToCollection = false;
    }

    @Override
    public void goToCollection() {
        goToCollection = true;
    }

    private void leave() {
        if (authView == null) {
            return;
        }
        // A talrevia destination wins over the collection, which wins over plain closing.
        if (goToType != null) {
            authView.goToTalrevia(true, goToType, goToId, goToPlay);
        } else if (goToCollection) {
            authView.openCollectionAndClose(true);
        } else {
            // Closes toward the right unless the screen was opened from the feed.
            authView.closeWithAnimation(!cameFromFeed);
        }
    }

    private void loggedIn(boolean signedUp) {
        // Set before notifying the controller, so the teardown that follows does not also report a
        // cancel.
        authenticated = true;
        controller.onAuthenticated(signedUp);
    }

    // Starting points

    @Override
    public void startSignup(boolean forSignup, String email, String emailSignature) {
        // A null email keeps the one already held.
        if (email != null) {
            this.email = email;
        }
        if (forSignup) {
            showSignUp(false);
        } else {
            // The login step gets the email as its prefilled username.
            showLogin(false, email);
        }
    }

    @Override
    public void startPrivateSignup(boolean forSignup) {
        showSignUp(false);
    }

    @Override
    public void handleSignupToken(String email, String signupToken, String signupTokenSignature) {
        if (email != null) {
            this.email = email;
        }
        // Kept for the next sign-up request, not shown on screen.
        this.signupToken = signupToken;
        this.signupTokenSignature = signupTokenSignature;
    }

    private void showLogin(boolean addToBackStack, String username) {
        if (authView == null) {
            return;
        }
        loginView = authView.showUsernameFragment(addToBackStack, username);
        loginView.setPresenter(this);
        // A prefilled username starts the account lookup at once, as if it had been typed.
        if (!isEmpty(username)) {
            onUsernameEntered(username);
        }
    }

    private void showSignUp(boolean addToBackStack) {
        if (authView == null) {
            return;
        }
        // The form is prefilled with the email and sign-up username held so far, and the button
        // state is recomputed for them.
        signUpView = authView.showSignupFragment(addToBackStack, email, signupUsername);
        signUpView.setPresenter(this);
        updateSignUpEnabled();
    }

    // Login step

    /** Looks the account up, to ask for the two-factor code up front when it has one. */
    @Override
    public void onUsernameEntered(final String username) {
        this.username = username;
        // Blank or offline means no lookup; the two-factor field then appears only after a
        // MissingAuthCode refusal.
        if (isEmpty(username) || !network.isOnline()) {
            return;
        }
        background(() -> UserApi.getInstance().checkLogin(username), (response, error) -> {
            // A failed lookup is only logged and lastCheck keeps its earlier value.
            if (error != null || response == null || response.getAccounts() == null) {
                LOG.info("check_login failed for the login step", error);
                return;
            }
            lastCheck = response;
            boolean twoFactor = false;
            for (CheckLoginAccount account : response.getAccounts()) {
                // Any account needing two-factor shows the code field; accounts flagged false and
                // true give true.
                twoFactor |= account.isTwoFactorRequired();
            }
            if (loginView != null) {
                loginView.setTwoFactorVisible(twoFactor);
            }
        });
    }

    @Override
    public void onPasswordChanged(String password) {
        if (loginView != null) {
            // The login button follows the password field alone: blank disables it.
            loginView.setLoginEnabled(!isEmpty(password));
        }
    }

    @Override
    public void login(final String username, final String password, final String authCode) {
        // Stored before the view check, so the password is kept for createArtistAccount even
        // without a view.
        this.username = username;
        this.password = password;
        if (loginView == null) {
            return;
        }
        if (!network.isOnline()) {
            loginView.showError(FanApp.getInstance().getString(R.string.util_label_offline_alert), new IOException("offline"));
            return;
        }
        // The spinner is turned off in the handler whatever the outcome.
        loginView.setLoading(true);
        background(() -> {
            Login.getInstance().login(username, password, authCode);
            return Boolean.TRUE;
        }, (done, error) -> {
            if (loginView != null) {
                loginView.setLoading(false);
            }
            if (error == null) {
                // Notifying the controller first resolves the pending requireLogin; then the
                // screen leaves for the chosen destination.
                loggedIn(false);
                leave();
            } else if (error instanceof Login.LoginException) {
                onLoginRefused((Login.LoginException) error);
            } else if (loginView != null) {
                loginView.showError(error.getMessage(), error);
            }
        });
    }

    private void onLoginRefused(Login.LoginException refusal) {
        switch (refusal.getReason()) {
            // Shows the code field, then breaks out of the switch, so the refusal message is shown
            // too.
            case MissingAuthCode:
                if (loginView != null) {
                    loginView.setTwoFactorVisible(true);
                }
                break;
            case NotAFan:
                // An artist without a fan account is offered one for the same login.
                if (lastCheck != null && lastCheck.getAccounts() != null && lastCheck.hasBandAccount() && authView != null) {
                    artistAccounts = ArtistAccountOption.fromCheckLoginResponse(lastCheck);
                    artistMessageView = authView.showStartFragment(true);
                    artistMessageView.setPresenter(this);
                    artistMessageView.showAccounts(artistAccounts);
                } else if (loginView != null) {
                    loginView.showNotAFanError(true);
                }
                // Returning skips the generic error that the other reasons get.
                return;
            default:
                break;
        }
        if (loginView != null) {
            loginView.showError(refusal.getMessage(), refusal);
        }
    }

    @Override
    public void onSignUpRequested() {
        showSignUp(true);
    }

    @Override
    public void onNotAFanSignUp() {
        if (username != null && username.contains("@")) {
            email = username;
        }
        showSignUp(true);
    }

    @Override
    public String getUsername() {
        return username;
    }

    /** The email given so far, or the username when that is an email address. */
    @Override
    public String getEmail() {
        // A held email wins; the username stands in only while no email has been set.
        if (email == null && username != null && username.contains("@")) {
            return username;
        }
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    // Sign-up step

    private void updateSignUpEnabled() {
        if (signUpView != null) {
            // Needs an '@' in the email, a non-blank sign-up username and accepted terms; "x@y"
            // with "fan1" but terms unchecked stays disabled.
            signUpView.setSignUpEnabled(email != null && email.contains("@") && !isEmpty(signupUsername) && termsAccepted);
        }
    }

    /**
     * Checks what the email is already used for: an existing fan is offered the login instead, an
     * artist account is offered as the one to add a fan account to.
     */
    @Override
    public void onEmailChanged(final String email) {
        this.email = email;
        // Each change bumps the counter and handlers compare their captured number: typing "a",
        // "ab", "abc" gives checks 1, 2, 3 and only the answer to check 3 is used.
        final int check = ++emailCheck;
        updateSignUpEnabled();
        if (signUpView != null) {
            // Hides the previous email's artist notice before the new check.
            signUpView.showArtistEmailState(false, false);
        }
        if (email == null || !email.contains("@") || !network.isOnline()) {
            return;
        }
        background(() -> UserApi.getInstance().checkEmail(email), (CheckEmailResponse response, Exception error) -> {
            if (check != emailCheck || signUpView == null || error != null || response == null) {
                return;
            }
            // A fan match takes priority; the band-member branch runs only when the email is not a
            // fan's.
            if (response.isFan()) {
                signUpView.showFanExistsDialog(true);
            } else if (response.isBandMember()) {
                final boolean isLabel = response.isLabel();
                // A second lookup fetches the artist accounts for the same email and rechecks the
                // counter, since the email may change while it runs.
                background(() -> UserApi.getInstance().checkLogin(email), (accounts, lookupError) -> {
                    if (check != emailCheck || signUpView == null || lookupError != null || accounts.getAccounts() == null) {
                        return;
                    }
                    lastCheck = accounts;
                    artistAccounts = ArtistAccountOption.fromCheckLoginResponse(accounts);
                    // The first account is preselected; an empty list leaves none selected.
                    selectedArtistAccount = artistAccounts.isEmpty() ? null : artistAccounts.get(0);
                    signUpView.showArtistAccounts(artistAccounts);
                    signUpView.showArtistEmailMessage(selectedArtistAccount);
                    signUpView.showArtistEmailState(true, isLabel);
                });
            }
        });
    }

    /** Tells the fan at once when the username is taken. */
    @Override
    public void onUsernameChanged(final String username) {
        signupUsername = username;
        updateSignUpEnabled();
        if (isEmpty(username) || !network.isOnline()) {
            return;
        }
        background(() -> UserApi.getInstance().checkUsername(username), (response, error) -> {
            // Staleness is judged by comparing with the current sign-up username, not a counter;
            // only a taken name produces an error.
            if (signUpView != null && error == null && username.equals(signupUsername) && !response.isAvailable()) {
                signUpView.showValidationErrors(Collections.singletonList(
                        new ValidationError(SignupErrorFields.FIELD_USERNAME, SignupErrorFields.ERROR_IN_USE)));
            }
        });
    }

    @Override
    public void validatePassword(String password) {
        if (signUpView == null) {
            return;
        }
        // Null counts as too short.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            signUpView.showValidationErrors(Collections.singletonList(
                    new ValidationError(SignupErrorFields.FIELD_PASSWORD, SignupErrorFields.ERROR_INVALID)));
        } else {
            // A long enough password dismisses the earlier password error.
            signUpView.dismissSnackbar();
        }
    }

    @Override
    public void onTosChecked(boolean checked) {
        termsAccepted = checked;
        updateSignUpEnabled();
    }

    @Override
    public void selectArtistAccount(ArtistAccountOption account) {
        selectedArtistAccount = account;
        if (signUpView != null) {
            signUpView.showArtistEmailMessage(account);
        }
    }

    @Override
    public void signUp(String email, String password, String username) {
        // A null userId means no artist account is linked to the sign-up.
        submitSignUp(email, password, username, null);
    }

    @Override
    public void signUpWithArtistAccount(String email, String password, String username, long userId) {
        submitSignUp(email, password, username, userId);
    }

    /** Signs up and logs in; then asks the fan to confirm their email. */
    private void submitSignUp(final String email, final String password, final String username, final Long userId) {
        if (signUpView == null) {
            return;
        }
        if (!network.isOnline()) {
            signUpView.onError(FanApp.getInstance().getString(R.string.util_label_offline_alert), new IOException("offline"));
            return;
        }
        // The submitted email replaces the held one, so the confirmation step shows the address
        // actually used.
        this.email = email;
        signUpView.setLoading(true);
        // Terms are read now, so a checkbox change during the request does not alter what is sent.
        final boolean terms = termsAccepted;
        background(() -> {
            // Storing the returned tokens logs the new fan in without a separate login call.
            Login.getInstance().storeTokens(UserApi.getInstance().signup(email, password, username, terms, userId,
                    signupToken, signupTokenSignature));
            return Boolean.TRUE;
        }, (done, error) -> {
            if (signUpView != null) {
                signUpView.setLoading(false);
            }
            if (error == null) {
                loggedIn(true);
                // the sign-up step is left, so a check of its email still under way reaches no one
                signUpView = null;
                if (authView != null) {
                    // The confirmation step opens only while the host is attached; leaving comes
                    // later through onPostSignupConfirmed or back.
                    postSignupView = authView.showResetPassword(email);
                    postSignupView.setPresenter(this);
                }
            } else if (signUpView != null) {
                List<ValidationError> errors = validationErrors(error);
                // Server field errors go to their fields; an empty list or any other failure shows
                // the general error.
                if (errors != null && !errors.isEmpty()) {
                    signUpView.showValidationErrors(errors);
                } else {
                    signUpView.onError(error.getMessage(), error);
                }
            }
        });
    }

    @Override
    public void onLoginClicked() {
        // The login step is prefilled with the email held so far.
        showLogin(true, email);
    }

    @Override
    public void onLogInSelected() {
        onLoginClicked();
    }

    @Override
    public void onPostSignupConfirmed() {
        leave();
    }

    // Artist account steps

    /** Goes on to make a fan account for the artist account the login belonged to. */
    @Override
    public void createArtistAccount() {
        // The selected account is preferred, else the first one offered; with neither, nothing
        // happens.
        ArtistAccountOption account = selectedArtistAccount != null ? selectedArtistAccount
                : artistAccounts.isEmpty() ? null : artistAccounts.get(0);
        if (authView == null || account == null) {
            return;
        }
        // Passes the artist account's email and the password from the refused login, with no
        // invite token.
        artistSignupView = authView.showLoginWithAccount(true, account.getAccount().getEmail(), password, null, account.getAccount());
        artistSignupView.setPresenter(this);
        // Starts disabled until a username and accepted terms arrive through updateUsername and
        // setTermsAccepted.
        artistSignupView.setSignupEnabled(false);
    }

    @Override
    public void cancelArtistSignup() {
        showSignUp(true);
    }

    private void updateArtistSignupEnabled() {
        if (artistSignupView != null) {
            // Unlike the fan form, no email condition applies here.
            artistSignupView.setSignupEnabled(!isEmpty(signupUsername) && termsAccepted);
        }
    }

    @Override
    public void updateUsername(String username) {
        signupUsername = username;
        updateArtistSignupEnabled();
    }

    @Override
    public void setTermsAccepted(boolean accepted) {
        termsAccepted = accepted;
        updateArtistSignupEnabled();
    }

    @Override
    public void signupArtist(final String email, final String password, final String username, final long userId) {
        if (artistSignupView == null) {
            return;
        }
        // Clears the earlier error before the new attempt.
        artistSignupView.dismissError();
        artistSignupView.setLoading(true);
        final boolean terms = termsAccepted;
        background(() -> {
            Login.getInstance().storeTokens(UserApi.getInstance().signup(email, password, username, terms,
                    userId > 0 ? userId : null, signupToken, signupTokenSignature));
            return Boolean.TRUE;
        }, (done, error) -> {
            if (artistSignupView != null) {
                artistSignupView.setLoading(false);
            }
            if (error == null) {
                // Unlike submitSignUp, success leaves at once, with no email-confirmation step.
                loggedIn(true);
                leave();
            } else if (artistSignupView != null) {
                List<ValidationError> errors = validationErrors(error);
                if (errors != null && !errors.isEmpty()) {
                    artistSignupView.showValidationErrors(errors);
                } else {
                    artistSignupView.onError(error.getMessage(), error);
                }
            }
        });
    }
}
