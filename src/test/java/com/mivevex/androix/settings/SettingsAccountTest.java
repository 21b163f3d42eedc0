package com.mivevex.androix.settings;

import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import services.AppServices;
import stubserver.StubServer;

/** The account rows of the settings screen: log out, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.startStandIn();
    }

    @After
    public void stopServer() {
        // This also runs after the delete test, whose account is already gone, so the next test
        // always starts signed out.
        AppStartTest.logOut();
        server.stop();
    }

    private static SettingsFragment openSettings() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is read straight from the activity's field once setup has run the full
        // create-to-resume lifecycle.
        return settings.get().settingsFragment;
    }

    private static AlertDialog clickRow(SettingsFragment settings, String key) {
        Preference row = settings.findPreference(key);
        // The row's own listener is called because the settings list is not laid out for real
        // taps; the cast below fails if that click shows anything other than an AlertDialog.
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons hand their clicks to the main looper. */
    private static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        AppStartTest.idle(100);
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        AppStartTest.logIn("ada", "tidepool-42");
        AppStartTest.launch();
        // This precondition makes the empty-messages check at the end meaningful, because the feed
        // held messages before the logout.
        assertTrue(FeedController.getInstance().feed.getStories().get("messages").size() > 0);

        press(clickRow(openSettings(), "logout"), DialogInterface.BUTTON_POSITIVE);

        assertFalse(Login.getInstance().isLoggedIn());
        assertNull(AppServices.getAccount().getUsername());
        // After logout, a request built for a feed URL carries no Authorization header.
        String url = API.getInstance().buildUrl("/api/mobile/24/feed").toString();
        assertFalse(API.getInstance().getHeaders(url).containsKey("Authorization"));
        // Ada's feed, with her messages, doesn't stay for whoever uses the app next
        assertTrue(idleUntil(() -> FeedController.getInstance().feed == null, 3000));
        // The store answers asynchronously; the test waits up to 10 s for the promise and then
        // expects no message stories left from the old session.
        Promise<List<Story>> messages = AppServices.getStoryStore().getStories(StoryGroup.MESSAGES);
        assertTrue(idleUntil(messages::isCompleted, 10000));
        assertEquals(0, messages.getValue().size());
    }

    @Test
    public void deleteAccountAsksForTheUsernameThenDeletesIt() throws Exception {
        AppStartTest.logIn("cleo", "saltmarsh-19");
        SettingsFragment settings = openSettings();

        // a wrong username (the check is exact) deletes nothing
        press(clickRow(settings, "delete"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = settings.deleteAccountConfirmDialog;
        assertTrue(confirm.isShowing());
        EditText name = AppStartTest.find(confirm.getWindow().getDecorView(), EditText.class);
        // The name differs from the login only in its first letter's case, so the exact comparison
        // rejects it.
        name.setText("Cleo");
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.incorrectUsernameDialog.isShowing());
        // The idle gives any wrongly started delete time to run before the test checks that the
        // session is intact.
        AppStartTest.idle(300);
        assertTrue(Login.getInstance().isLoggedIn());

        press(clickRow(settings, "delete"), DialogInterface.BUTTON_POSITIVE);
        // The second time, the same confirm dialog comes back with its field cleared, so a
        // rejected name is not left in place.
        assertEquals("", name.getText().toString());
        name.setText("cleo");
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> !Login.getInstance().isLoggedIn(), 10000));
        // A successful delete logs out and finishes the settings activity; the wait allows up to
        // 10 s for the server round trip.
        assertTrue(settings.getActivity().isFinishing());

        // the stand-in no longer knows the account
        Future<?> login = Executors.newSingleThreadExecutor().submit(() -> {
            Login.getInstance().login("cleo", "saltmarsh-19", "");
            return null;
        });
        try {
            login.get(10, TimeUnit.SECONDS);
            fail("a deleted account logged in");
        } catch (java.util.concurrent.ExecutionException e) {
            // The executor wraps the thrown LoginException in an ExecutionException; its reason
            // must be BadUsername, which shows the server no longer knows the name.
            assertEquals(Login.ErrorType.BadUsername, ((Login.LoginException) e.getCause()).getReason());
        }
    }
}
