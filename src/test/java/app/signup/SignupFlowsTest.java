/*
 * Opens AuthActivity in sign-up mode through Robolectric against a stub server and drives
 * SignUpFragment's fields directly, reading its package-visible views and flags. Entering an email
 * fires the field's focus-loss listener, and the tests poll with idleUntil until the fragment
 * shows the outcome. One test follows the artist-account branch through a wrong and then a right
 * password. The other follows a plain sign-up through the confirmation fragment to the activity
 * finishing. Each test logs out afterwards so the next starts signed out.
 */
package app.signup;

import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.R;
import com.mivevex.androix.auth.AuthActivity;
import com.mivevex.androix.auth.model.ArtistAccountOption;
import com.mivevex.shared.network.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import services.AppServices;
import stubserver.StubServer;

/**
 * Sign-up steps past the form: an email of a band member's account offers to add a fan login to
 * that artist account; after a sign-up the "check your email" step leaves the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupFlowsTest {
    private StubServer server;
    private ActivityController<AuthActivity> auth;
    private SignUpFragment signUp;

    @Before
    public void openSignUp() throws Exception {
        // The server starts before the activity. setup then drives the activity through to
        // resumed, so the sign-up fragment is attached and can be found by its tag.
        server = AppStartTest.startStandIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtra("is_for_signup", true);
        auth = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        signUp = fragment(SignUpFragment.class);
    }

    @After
    public void stopServer() {
        AppStartTest.logOut();
        server.stop();
    }

    /**
     * Fragments are tagged with their class name. A missing fragment casts to null, which the
     * polling conditions rely on.
     */
    private <T> T fragment(Class<T> type) {
        return type.cast(auth.get().getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /**
     * Setting text alone does not trigger the check, so the focus listener is called with false to
     * imitate the field losing focus.
     */
    private void enterEmail(String email) {
        signUp.emailField.setText(email);
        signUp.emailField.getOnFocusChangeListener().onFocusChange(signUp.emailField, false);
    }

    /**
     * Reads the message from a TextView found inside the snackbar's view.
     */
    private String snackbarText() {
        return AppStartTest.find(signUp.snackbar.getView(), TextView.class).getText().toString();
    }

    @Test
    public void aBandMembersEmailAddsAFanLoginToTheArtistAccount() throws Exception {
        enterEmail("dev@artists.example");
        // artistAccountFound flips once the email check has answered with an artist account.
        assertTrue("no artist account offered", idleUntil(() -> signUp.artistAccountFound, 10000));
        assertEquals(signUp.getString(R.string.signup_artist_email_already_associated), signUp.artistEmailMessage.getText().toString());
        ArtistAccountOption account = (ArtistAccountOption) signUp.artistAccountPicker.getSelectedItem();
        assertEquals("Glass Harbor", account.getBandName());
        assertEquals(1004, signUp.selectedArtistAccount.getUserId());
        // With an artist account found, the sign-up button shows the go label instead of its usual
        // one.
        assertEquals(signUp.getString(R.string.go), signUp.signUpButton.getText().toString());

        signUp.usernameField.setText("devmoreau");
        signUp.tosCheckBox.setChecked(true);
        // the artist account's own password proves it is theirs
        signUp.passwordField.setText("backline-56");
        // A wrong password leaves the fan logged out, shows the incorrect-password message and
        // makes the button visible again, so the same screen can retry.
        signUp.signUpButton.performClick();
        assertTrue(idleUntil(() -> signUp.getString(R.string.signup_error_incorrect_password).equals(snackbarText())
                && signUp.signUpButton.getVisibility() == View.VISIBLE, 10000));
        assertFalse(Login.getInstance().isLoggedIn());

        signUp.passwordField.setText("backline-55");
        signUp.signUpButton.performClick();
        // The right password leads to the check-your-email fragment, found by its tag.
        assertTrue("no check-your-email step", idleUntil(() -> fragment(PostSignupFragment.class) != null, 10000));
        // the fan login is the artist's user, under the new username
        assertTrue(idleUntil(() -> "devmoreau".equals(AppServices.getAccount().getUsername()), 10000));
        // The fan id equals 1004, the user id of the artist account picked earlier.
        assertEquals(1004, AppServices.getAccount().getFanId());
    }

    @Test
    public void gotItAfterSignUpLeavesTheLoginScreen() throws Exception {
        enterEmail("erin@fans.example");
        signUp.usernameField.setText("erin");
        signUp.passwordField.setText("long-enough-9");
        signUp.tosCheckBox.setChecked(true);
        signUp.signUpButton.performClick();
        assertTrue(idleUntil(() -> fragment(PostSignupFragment.class) != null, 10000));
        PostSignupFragment confirm = fragment(PostSignupFragment.class);
        // The confirmation message contains the entered email, and the activity stays open until
        // the fan acts on it.
        assertTrue(confirm.messageView.getText().toString().contains("erin@fans.example"));
        assertFalse(auth.get().isFinishing());

        // Got it finishes the activity without starting another, while the fan stays logged in.
        confirm.getView().findViewById(R.id.got_it_button).performClick();
        assertTrue(auth.get().isFinishing());
        assertTrue(Login.getInstance().isLoggedIn());
        assertNull(org.robolectric.Shadows.shadowOf(auth.get()).getNextStartedActivity());
    }
}
