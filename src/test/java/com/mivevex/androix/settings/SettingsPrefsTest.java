/*
 * Tests more settings for a logged-in fan against a stub server, with a RootActivity open under a
 * SettingsActivity. setUp starts the server, gives a fresh model, logs in and waits for bootstrap
 * before building the root activity. openSettings destroys any earlier settings activity and
 * builds a new one, so preferences are rebuilt from current state. Most checks read server state
 * back through the app's own controllers, not only the screen. The small helpers build a
 * preference's row, find the showing AlertDialog and read its message. tearDown destroys the
 * settings host, if a test made one, then the root host, then ends the session.
 */
package com.mivevex.androix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.WebForms;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.settings.preference.CreditCardPreference;
import com.mivevex.androix.settings.preference.ShippingAddressPreference;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.push.data.NotificationOptsResponse;
import com.mivevex.fanapp.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.checkout.CheckoutController;
import app.connectivity.ConnectionManager;
import push.PushController;
import services.AppServices;
import stubserver.StubServer;

/**
 * More of settings for a signed-in fan: push notifications switched on the server,
 * another email address, the saved card and shipping address shown and deleted, downloads over
 * mobile data and clearing them, and the profile's location picked from a place search.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPrefsTest {
    private StubServer server;
    /**
     * Built in setUp; picksTheProfileLocationFromAPlaceSearch reads the edit-profile intent from
     * this activity's shadow.
     */
    private ActivityController<RootActivity> rootHost;
    /**
     * Stays null until a test calls openSettings, which is why tearDown checks it.
     */
    private ActivityController<SettingsActivity> settingsHost;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        bootstrap();
        rootHost = Robolectric.buildActivity(RootActivity.class).setup();
        root = rootHost.get();
    }

    @After
    public void tearDown() {
        if (settingsHost != null) {
            settingsHost.pause().stop().destroy();
        }
        rootHost.pause().stop().destroy();
        FanTestSession.end(server);
    }

    private static void bootstrap() throws InterruptedException {
        // The slot starts as a sentinel error, so "no callback yet" is not mistaken for success;
        // the retry callback stores the error, or null on success, and the wait allows up to 15 s
        // for null.
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
    }

    private SettingsFragment openSettings() throws InterruptedException {
        if (settingsHost != null) {
            // Only one settings activity is alive at a time; the downloads test reopens settings
            // to get a storage summary computed after the download.
            settingsHost.pause().stop().destroy();
        }
        settingsHost = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The condition is never true, so this only runs the main looper for 300 ms to let the
        // screen's first loads settle.
        FanTestSession.idleUntil(() -> false, 300);
        return settingsHost.get().settingsFragment;
    }

    /** The preference's row, as the settings list makes it. */
    private static View row(SettingsFragment settings, String key) {
        // getView with the list as parent makes the preference bind its row; the card and address
        // checks call this only so their view fields are filled.
        return settings.findPreference(key).getView(null, settings.getListView());
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // It returns null when the latest dialog is not an AlertDialog or is no longer showing,
        // which lets addEmail wait for the next answer dialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pushNotificationsAreSwitchedOnTheServer() throws Exception {
        // The notification permission is granted before settings open, so the screen is built with
        // it already in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsFragment settings = openSettings();
        assertTrue("the push options load", FanTestSession.idleUntil(
                () -> settings.findPreference("push_opt_new_release") instanceof SwitchPreference, 10000));
        SwitchPreference releases = (SwitchPreference) settings.findPreference("push_opt_new_release");
        assertEquals("new release", releases.getTitle().toString());
        assertTrue(releases.isChecked());
        // A real tap asks the change listener first and flips the switch only if it returns true;
        // the test repeats both steps.
        assertTrue(releases.getOnPreferenceChangeListener().onPreferenceChange(releases, false));
        releases.setChecked(false);

        // The loop polls the server up to 50 times with a 200 ms idle each, about 10 s, and stops
        // as soon as the option reads off.
        for (int i = 0; i < 50 && enabled("new_release"); i++) {
            FanTestSession.idleUntil(() -> false, 200);
        }
        assertFalse("the server keeps the change", enabled("new_release"));
        // The message option must stay on, so the change touched only the one type.
        assertTrue(enabled("message"));
    }

    /** The fan's push option as the server now has it. */
    private static boolean enabled(String type) throws InterruptedException {
        // A generic array cannot be created directly, so a raw one-slot array holds the callback's
        // result.
        List<NotificationOptsResponse.NotificationOpt>[] opts = new List[1];
        PushController.getInstance().loadNotificationOpts(new PushController.NotificationOptsCallback() {
            @Override
            public void onLoaded(List<NotificationOptsResponse.NotificationOpt> loaded) {
                opts[0] = loaded;
            }

            @Override
            public void onFailed(Throwable error) {
                // A load failure turns into an AssertionError on the callback's thread instead of
                // being ignored.
                throw new AssertionError(error);
            }
        }, true);
        assertTrue(FanTestSession.idleUntil(() -> opts[0] != null, 10000));
        // The lookup is by type name; findFirst().get() throws if the server returns no option of
        // that type.
        return opts[0].stream().filter(opt -> opt.getType().equals(type)).findFirst().get().isEnabled();
    }

    @Test
    public void addsAnotherEmailAddress() throws Exception {
        SettingsFragment settings = openSettings();
        View emails = row(settings, "emails");
        // The failure message lists the row's texts, so a missing address shows what the row held.
        assertTrue(FanTestSession.texts(emails), FanTestSession.texts(emails).contains("ada@fans.example"));
        View addAnother = emails.findViewById(R.id.settings_email_add_another);

        // The first add gets a verification message naming the new address; the second add of the
        // same address gets the duplicate error string, showing that the server stored the first
        // one.
        assertEquals("We sent a verification link to ada.byrne@mail.example.", addEmail(addAnother, "ada.byrne@mail.example"));
        // the server has it now: adding it again is refused as already there
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_prompt_new_email_error_dupe),
                addEmail(addAnother, "ada.byrne@mail.example"));
    }

    /** Adds the address in the "add another" prompt; returns the message that answers. */
    private static String addEmail(View addAnother, String email) throws InterruptedException {
        addAnother.performClick();
        AlertDialog prompt = latestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(email);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The answer is the next showing AlertDialog that is not the prompt; the wait allows up to
        // 10 s for the server's reply.
        assertTrue(FanTestSession.idleUntil(() -> latestDialog() != null && latestDialog() != prompt, 10000));
        AlertDialog answer = latestDialog();
        // The message is read after the dialog is dismissed, because its views still exist once it
        // is closed.
        answer.dismiss();
        return message(answer);
    }

    @Test
    public void showsAndDeletesTheSavedCardAndAddress() throws Exception {
        // The card and address are saved on the server through web forms before settings open, so
        // the screen loads both on its first fetch.
        WebForms.saveCard("Ada Byrne", "US");
        String saved = WebForms.saveAddress(Map.of("name", "Ada Byrne", "street", "Rua do Ouro 5", "city", "Lisbon",
                "zip", "1100-060", "country_code", "PT"));
        // The address form answers with a redirect URL whose scheme marks a completed save; the
        // assertion message shows the URL when it differs.
        assertTrue(saved, saved.startsWith("bc-shipping-address://established?"));

        SettingsFragment settings = openSettings();
        // Both payment rows are added only after the saved purchase preferences load, so they may
        // be absent at first.
        assertTrue(FanTestSession.idleUntil(() -> settings.findPreference("creditCard") != null
                && settings.findPreference("shippingAddress") != null, 10000));
        CreditCardPreference card = (CreditCardPreference) settings.findPreference("creditCard");
        ShippingAddressPreference address = (ShippingAddressPreference) settings.findPreference("shippingAddress");
        row(settings, "creditCard");
        row(settings, "shippingAddress");
        assertEquals(View.VISIBLE, card.savedContainer.getVisibility());
        assertTrue(card.cardLabel.getText().toString(), card.cardLabel.getText().toString().contains("1111"));
        assertTrue(address.addressText.getText().toString(), address.addressText.getText().toString().contains("Rua do Ouro 5"));

        // Deleting the card leaves its row and switches to the empty container, while deleting the
        // address removes the whole address category.
        card.deleteButton.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the card is gone", FanTestSession.idleUntil(() -> card.emptyContainer.getVisibility() == View.VISIBLE, 10000));
        address.deleteButton.performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the address is gone", FanTestSession.idleUntil(() -> settings.findPreference("shippingAddressCategory") == null, 10000));

        SavedPurchasePrefsResponse[] prefs = new SavedPurchasePrefsResponse[1];
        // The purchase preferences are loaded again from the server to show that both deletes
        // reached it, not only the screen.
        CheckoutController.getInstance().loadPurchasePrefs((response, error) -> prefs[0] = response);
        assertTrue(FanTestSession.idleUntil(() -> prefs[0] != null, 10000));
        assertNull(prefs[0].getStoredCard());
        assertNull(prefs[0].getDefaultShippingAddress());
    }

    @Test
    public void downloadsOverMobileDataAndClearsThem() throws Exception {
        AudioCache cache = AudioCache.getInstance();
        // The cache gets a directory under the app's data directory, and mobile downloads start
        // disabled so the switch goes from off to on.
        cache.setupDirectory(new File(Platform.getConfiguration().getDataDirectory(), "AudioCache").getPath());
        cache.setAllowMobileDownloads(false);
        assertNull(FanTestSession.syncCollection());
        FanTestSession.network(ConnectivityManager.TYPE_MOBILE);
        // The data directory reports 100,000,000 blocks in total, free and available, so the cache
        // sees room for the album.
        ShadowStatFs.registerStats(Platform.getConfiguration().getDataDirectory(), 100000000, 100000000, 100000000);

        SettingsFragment settings = openSettings();
        SwitchPreference cell = (SwitchPreference) settings.findPreference("downloadsCell");
        assertFalse(cell.isChecked());
        assertTrue(cell.getOnPreferenceChangeListener().onPreferenceChange(cell, true));
        cell.setChecked(true);
        // allowed now, an album downloads over mobile data
        AudioCache.DownloadPermission[] answer = new AudioCache.DownloadPermission[1];
        // With the switch now on and the network typed as mobile, the request for album 3001 must
        // answer ALLOWED.
        cache.requestUserDownload(CacheItem.CacheItemType.ALBUM, 3001, (permission, entry) -> answer[0] = permission);
        assertTrue(FanTestSession.idleUntil(() -> answer[0] != null, 10000));
        assertEquals(AudioCache.DownloadPermission.ALLOWED, answer[0]);
        long track = ModelController.getInstance().getCollectionItem("a3001").getTracks().get(0).getID();
        // The first track of that album counts as downloaded once the model marks it cached; the
        // wait allows up to 30 s.
        assertTrue(FanTestSession.idleUntil(() -> ModelController.getInstance().isTrackCached(track), 30000));
        File audio = cache.fileForTrack(track);
        assertTrue(audio.exists());

        settings = openSettings();
        String usage = settings.findPreference("downloadsStorage").getSummary().toString();
        // Settings is reopened so the summary is recomputed; the pattern takes any size and a
        // count of 1 or more with no leading zero, such as "3 MB used by 1 item".
        assertTrue(usage, usage.matches(".* used by [1-9]\\d* items?"));
        Preference clear = settings.findPreference("downloadsClear");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the audio is deleted", FanTestSession.idleUntil(() -> !audio.exists(), 10000));
        // After clearing, the summary reads zero, the clear row turns off, and the model no longer
        // counts the track as cached.
        assertEquals("0 B used by 0 items", settings.findPreference("downloadsStorage").getSummary().toString());
        assertFalse(clear.isEnabled());
        assertTrue(FanTestSession.idleUntil(() -> !ModelController.getInstance().isTrackCached(track), 10000));
    }

    @Test
    public void picksTheProfileLocationFromAPlaceSearch() throws Exception {
        SettingsFragment settings = openSettings();
        settings.findPreference("editProfile").getOnPreferenceClickListener().onPreferenceClick(settings.findPreference("editProfile"));
        Intent openEdit = shadowOf(root).getNextStartedActivity();
        BioEditActivity edit = Robolectric.buildActivity(BioEditActivity.class, openEdit).setup().get();
        FanTestSession.idleUntil(() -> false, 300);

        edit.findViewById(R.id.fan_location_container).performClick();
        // The location row starts the place search for a result; the test builds that activity
        // itself from the recorded intent.
        ShadowActivity.IntentForResult search = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(BioLocationSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        BioLocationSearchActivity places = Robolectric.buildActivity(BioLocationSearchActivity.class, search.intent).setup().get();
        RecyclerView list = places.findViewById(R.id.recycler);
        ((EditText) places.findViewById(R.id.search_text)).setText("Port");
        assertTrue(FanTestSession.idleUntil(() -> FanTestSession.texts(list).contains("Porto, Portugal"), 10000));
        assertTrue(FanTestSession.texts(list).contains("Portland, Oregon"));

        View porto = null;
        // The loop keeps the last child whose texts contain the wanted place; if none matches,
        // porto stays null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (FanTestSession.texts(list.getChildAt(i)).contains("Porto, Portugal")) {
                porto = list.getChildAt(i);
            }
        }
        porto.performClick();
        assertTrue(places.isFinishing());
        // The search activity's result code and intent are handed back to the edit screen by hand,
        // because Robolectric does not route results between activities built separately.
        shadowOf(edit).receiveResult(search.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("Porto, Portugal", ((TextView) edit.findViewById(R.id.fan_bio_location)).getText().toString());

        edit.findViewById(R.id.save_button).performClick();
        assertTrue("saved, the screen closes", FanTestSession.idleUntil(edit::isFinishing, 10000));
        // A fresh bootstrap reloads the fan's state from the server, so the location check reads
        // saved data, not the edit screen.
        bootstrap();
        assertEquals("Porto, Portugal", AppServices.getFanState().loadEditableBio().getLocation().toString());
    }
}
