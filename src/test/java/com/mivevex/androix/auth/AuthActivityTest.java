/*
 * Drives AuthActivity's login and sign-up screens under Robolectric against a StubServer, reading
 * results from fragment fields, dialogs, the snackbar and the login state. Each test starts the
 * server through AppStartTest.startStandIn, and afterwards logs out and stops it. Server replies
 * arrive from background requests, so the tests wait with idle or idleUntil, which run the main
 * looper, before checking the screen.
 */
package com.mivevex.androix.auth;

import static com.mivevex.androix.AppStartTest.idle;
import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.R;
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
import org.robolectric.shadows.ShadowDialog;

import app.signup.ArtistMessageFragment;
import app.signup.ArtistSignupFragment;
import app.signup.LoginFragment;
import app.signup.PostSignupFragment;
import app.signup.SignUpFragment;
import services.AppServices;
import stubserver.StubServer;

/** The login screen: log in, sign up, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // startStandIn also points the app's server setting at this server's port.
        server = AppStartTest.startStandIn();
    }

    @After
    public void stopServer() {
        // The login state is static and outlives the test's application, so it is cleared here or
        // the next test would start logged in.
        AppStartTest.logOut();
        server.stop();
    }

    /**
     * The is_for_signup extra chooses the first screen: true opens on SignUpFragment and false on
     * LoginFragment, as the tests below find them.
     */
    private static ActivityController<AuthActivity> open(boolean forSignup) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class);
        intent.putExtra("is_for_signup", forSignup);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup();
    }

    /**
     * Fragments are looked up with their class name as the tag; a missing fragment gives null,
     * which the waits below poll for.
     */
    private static <T> T fragment(ActivityController<AuthActivity> auth, Class<T> type) {
        return type.cast(auth.get().getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static String message(Dialog dialog) {
        // Reads the text view under the platform's message id; a dialog without one throws a
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void leaveField(View field) {
        // Calls the field's focus listener directly, as if focus had just left it; a field with no
        // listener throws a NullPointerException.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    @Test
    public void logInStoresTheTokensAndSendsThem() throws Exception {
        // Logs in through the real login screen, then checks three things: the access token in
        // secure preferences is the one sent as a Bearer header on a feed request, and the account
        // is fan 1002.
        AppStartTest.logIn("bram", "copper-kettle-7");

        assertTrue(Login.getInstance().isLoggedIn());
        String token = Platform.getPreferences().getSecureString("Login.access_token");
        assertNotNull(token);
        String url = API.getInstance().buildUrl("/api/mobile/24/feed").toString();
        assertEquals("Bearer " + token, API.getInstance().getHeaders(url).get("Authorization"));
        assertEquals(1002, AppServices.getAccount().getFanId());
    }

    @Test
    public void loginRefusalsShowTheReason() throws Exception {
        ActivityController<AuthActivity> auth = open(false);
        LoginFragment login = fragment(auth, LoginFragment.class);
        // no password, no login button
        login.usernameField.setText("ada");
        login.passwordField.setText("");
        assertFalse(login.loginButton.isEnabled());

        // A wrong password and an unknown username get the same refusal message.
        for (String[] attempt : new String[][] {{"ada", "tidepool-41"}, {"nobody", "tidepool-42"}}) {
            login.usernameField.setText(attempt[0]);
            login.passwordField.setText(attempt[1]);
            assertTrue(login.loginButton.isEnabled());
            login.loginButton.performClick();
            assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(login.getString(R.string.login_error_unrecognized), message(error));
            error.dismiss();
            // Resetting clears the latest dialog, so the next attempt's wait sees null until a new
            // dialog appears.
            ShadowDialog.reset();
            assertFalse(Login.getInstance().isLoggedIn());
            assertFalse(auth.get().isFinishing());
            // After a refusal the screen stays open and the login button is shown again for
            // another try.
            assertEquals(View.VISIBLE, login.loginButton.getVisibility());
        }
    }

    @Test
    public void anArtistWithoutAFanAccountIsOfferedOne() throws Exception {
        ActivityController<AuthActivity> auth = open(false);
        LoginFragment login = fragment(auth, LoginFragment.class);
        login.usernameField.setText("fenn");
        leaveField(login.usernameField);
        // Gives any request started on leaving the username field time to finish before the login.
        idle(1000);
        login.passwordField.setText("reed-organ-31");
        login.loginButton.performClick();
        // This login moves to ArtistMessageFragment, which lists the artist accounts, and leaves
        // no one logged in.
        assertTrue(idleUntil(() -> fragment(auth, ArtistMessageFragment.class) != null, 10000));
        ArtistMessageFragment message = fragment(auth, ArtistMessageFragment.class);
        assertEquals("Quiet Engines", message.accounts.get(0).getBandName());
        assertFalse(Login.getInstance().isLoggedIn());

        // The create button opens ArtistSignupFragment, carrying the account's email.
        message.createButton.performClick();
        idle(300);
        assertEquals("fenn@artists.example", fragment(auth, ArtistSignupFragment.class).email);
    }

    @Test
    public void signUpShowsTheServersValidationErrorsOnTheForm() throws Exception {
        ActivityController<AuthActivity> auth = open(true);
        SignUpFragment signUp = fragment(auth, SignUpFragment.class);

        // a taken username is reported as soon as it is typed
        signUp.usernameField.setText("ada");
        assertTrue(idleUntil(() -> signUp.snackbar.isShown(), 10000));
        assertEquals(signUp.getString(R.string.signup_error_username_in_use), snackbarText(signUp));

        // the button waits for an email, a username and the terms
        signUp.emailField.setText("dora@fans.example");
        leaveField(signUp.emailField);
        assertFalse(signUp.signUpButton.isEnabled());
        signUp.tosCheckBox.setChecked(true);
        assertTrue(signUp.signUpButton.isEnabled());

        // the server refuses both the username and the short password
        signUp.passwordField.setText("short");
        signUp.signUpButton.performClick();
        // The two server errors are joined with a newline, the password error first.
        String both = signUp.getString(R.string.signup_error_invalid_password) + "\n"
                + signUp.getString(R.string.signup_error_username_in_use);
        // The wait also requires the button to be shown again, not only the text.
        assertTrue(idleUntil(() -> both.equals(snackbarText(signUp)) && signUp.signUpButton.getVisibility() == View.VISIBLE, 10000));
        assertFalse(Login.getInstance().isLoggedIn());

        // an email that already has a fan account
        signUp.emailField.setText("ada@fans.example");
        signUp.usernameField.setText("dora");
        signUp.passwordField.setText("long-enough-9");
        signUp.signUpButton.performClick();
        assertTrue(idleUntil(() -> signUp.getString(R.string.signup_error_existing_fan_with_email).equals(snackbarText(signUp)), 10000));
        assertFalse(Login.getInstance().isLoggedIn());
    }

    /**
     * Returns the first TextView inside the snackbar's view, found depth first.
     */
    private static String snackbarText(SignUpFragment signUp) {
        return AppStartTest.find(signUp.snackbar.getView(), TextView.class).getText().toString();
    }

    @Test
    public void signUpMakesTheAccountAndLogsIn() throws Exception {
        ActivityController<AuthActivity> auth = open(true);
        SignUpFragment signUp = fragment(auth, SignUpFragment.class);
        signUp.emailField.setText("dora@fans.example");
        leaveField(signUp.emailField);
        signUp.usernameField.setText("dora");
        signUp.passwordField.setText("long-enough-9");
        signUp.tosCheckBox.setChecked(true);
        signUp.signUpButton.performClick();

        // A successful sign-up logs in and moves to PostSignupFragment, whose message names the
        // email used; the account's username arrives later, so it has its own wait.
        assertTrue("no check-your-email step", idleUntil(() -> fragment(auth, PostSignupFragment.class) != null, 10000));
        assertTrue(Login.getInstance().isLoggedIn());
        PostSignupFragment confirm = fragment(auth, PostSignupFragment.class);
        assertTrue(confirm.messageView.getText().toString().contains("dora@fans.example"));
        assertTrue(idleUntil(() -> "dora".equals(AppServices.getAccount().getUsername()), 10000));
    }

    @Test
    public void forgotPasswordSendsTheResetOrSaysWhy() throws Exception {
        ActivityController<AuthActivity> auth = open(false);
        LoginFragment login = fragment(auth, LoginFragment.class);
        // an email typed as the username is offered in the dialog
        login.usernameField.setText("ada@fans.example");
        login.forgotPasswordButton.performClick();
        // The forgot dialog is a platform AlertDialog, not the androidx one the login error uses,
        // so the cast differs.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView email = dialog.findViewById(R.id.username_email);
        assertEquals("ada@fans.example", email.getText().toString());
        // The positive button sends the reset; on success the message changes and the email field
        // is hidden, and the same button then closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = dialog.findViewById(R.id.message);
        assertTrue(idleUntil(() -> login.getString(R.string.login_forgot_success).equals(message.getText().toString()), 10000));
        assertEquals(View.GONE, email.getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());

        // an address the store doesn't know ends on the error step; the last one is offered again
        login.forgotPasswordButton.performClick();
        android.app.AlertDialog again = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TextView other = again.findViewById(R.id.username_email);
        assertEquals("ada@fans.example", other.getText().toString());
        other.setText("");
        // An empty address disables the positive button, and a typed address enables it again.
        assertFalse(again.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        other.setText("nobody@fans.example");
        assertTrue(again.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is hidden once the reply is handled; the dialog then shows the not-found
        // message and no negative button.
        assertTrue(idleUntil(() -> other.getVisibility() == View.GONE, 10000));
        assertEquals(login.getString(R.string.login_forgot_not_found), ((TextView) again.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void forgotPasswordWithNoEmailKnownCannotSendAnEmptyOne() {
        ActivityController<AuthActivity> auth = open(false);
        LoginFragment login = fragment(auth, LoginFragment.class);
        login.usernameField.setText("ada"); // a username, not an email: nothing to offer
        login.forgotPasswordButton.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("", ((TextView) dialog.findViewById(R.id.username_email)).getText().toString());
        // With nothing to offer, the field starts empty and the positive button starts disabled,
        // as when the address was cleared by hand above.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
