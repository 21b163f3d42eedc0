/*
 * Checks the settings screen for a logged-in fan against a stub server: account rows, an email
 * option switched on the server, redeeming a download code, editing the profile bio and opening
 * the legal pages. setUp logs in, waits for a successful bootstrap, and then builds a RootActivity
 * and a SettingsActivity over it. Tests reach preferences through the preference helper and read
 * started activities from whichever activity's shadow recorded them. tearDown destroys the two
 * activities in reverse order of creation and stops the server.
 */
package com.mivevex.androix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.support.LegalWebviewActivity2;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.api.ApiClient;
import app.connectivity.ConnectionManager;
import app.dialog.EditTextDialogFragment;
import services.AppServices;
import stubserver.StubServer;

/**
 * Settings for a signed-in fan: her account rows, email notifications switched on
 * the server, redeeming a download code (at least 9 characters), editing her profile, and the
 * privacy and licence pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    private ActivityController<RootActivity> rootHost;
    private ActivityController<SettingsActivity> settingsHost;
    private RootActivity root;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        // The slot starts as a sentinel error, so the wait below passes only after the retry
        // callback stores null, meaning success, within 15 s.
        Throwable[] bootstrap = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> bootstrap[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> bootstrap[0] == null, 15000));
        // settings open over the root screen
        rootHost = Robolectric.buildActivity(RootActivity.class).setup();
        root = rootHost.get();
        settingsHost = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = settingsHost.get();
        // The condition is never true, so this just runs the main looper for 300 ms to let the
        // screen's first loads finish.
        FanTestSession.idleUntil(() -> false, 300);
    }

    @After
    public void tearDown() {
        settingsHost.pause().stop().destroy();
        rootHost.pause().stop().destroy();
        server.stop();
    }

    private Preference preference(String key) {
        return settings.settingsFragment.findPreference(key);
    }

    @Test
    public void showsTheAccountAndSwitchesEmailsOnTheServer() throws Exception {
        // Both summaries come from the logged-in account the stub server returns.
        assertEquals("ada", preference("username").getSummary().toString());
        assertEquals("ada@fans.example", preference("email").getSummary().toString());

        assertTrue("the email options load", FanTestSession.idleUntil(
                () -> preference("email_opt_new_releases") instanceof SwitchPreference, 10000));
        SwitchPreference releases = (SwitchPreference) preference("email_opt_new_releases");
        // The test flips whatever state the switch has, so it passes whatever the server's
        // starting value is.
        boolean was = releases.isChecked();
        // a tap on the switch asks its change listener, then flips it
        assertTrue(releases.getOnPreferenceChangeListener().onPreferenceChange(releases, !was));
        releases.setChecked(!was);

        assertTrue("the server keeps the change", FanTestSession.idleUntil(() -> {
            try {
                // The call goes through FanTestSession.offMain; a missing new_releases option
                // returns false and the poll keeps going, while a failed call stops it with an
                // AssertionError.
                for (EmailOptsResponse.EmailOpt opt : FanTestSession.offMain(() -> ApiClient.getInstance().getEmailOpts().call()).getOpts()) {
                    if (opt.getType().equals("new_releases")) {
                        return opt.isEnabled() != was;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    @Test
    public void aRedeemCodeNeedsNineCharactersAndAddsTheItem() throws Exception {
        preference("redeemCode").getOnPreferenceClickListener().onPreferenceClick(preference("redeemCode"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = (EditText) shadowOf(dialog).getView();
        // The positive button stays disabled when the field is empty and with 8 characters; the
        // 12-character code counts its dashes and passes the 9-character minimum.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        code.setText("GLSSHRBR");
        assertFalse("8 characters can't be redeemed", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        code.setText("NOT-A-CODE-1");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // a code the store doesn't know: the error, and "try again" brings the code back
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each step waits for a new latest dialog, because the redeem request and the retry both
        // replace the dialog shown.
        assertTrue(FanTestSession.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000));
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid code", shadowOf(invalid).getTitle().toString());
        invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(FanTestSession.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != invalid, 5000));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        EditText again = (EditText) shadowOf(retry).getView();
        // The retry dialog is a new one, yet its field holds the rejected code, so the fan can
        // correct it.
        assertEquals("NOT-A-CODE-1", again.getText().toString());

        again.setText("GLSS-HRBR-0001");
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(FanTestSession.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != retry, 10000));
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success!", shadowOf(success).getTitle().toString());
        assertEquals("View album", success.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // the album is in the app's collection already, so the message names it
        assertEquals("Harbour Static by Glass Harbor is now in your collection.", shadowOf(success).getMessage().toString());
        // The collection entry for the redeemed album must exist in the model, which is what lets
        // the message name the album.
        assertTrue(com.mivevex.fanapp.model.ModelController.getInstance().hasCollectionEntry("a3002"));
    }

    @Test
    public void editsTheProfileBio() throws Exception {
        preference("editProfile").getOnPreferenceClickListener().onPreferenceClick(preference("editProfile"));
        // The edit-profile row starts BioEditActivity, recorded on the root activity's shadow, and
        // the test builds it from that intent.
        Intent open = shadowOf(root).getNextStartedActivity();
        assertEquals(BioEditActivity.class.getName(), open.getComponent().getClassName());
        BioEditActivity edit = Robolectric.buildActivity(BioEditActivity.class, open).setup().get();
        FanTestSession.idleUntil(() -> false, 300);
        assertEquals("Ada Byrne", ((TextView) edit.findViewById(R.id.fan_bio_name)).getText().toString());
        assertEquals("Collects tape loops and harbour recordings.", ((TextView) edit.findViewById(R.id.fan_bio_bio)).getText().toString());

        edit.findViewById(R.id.fan_bio_bio).performClick();
        // The idle lets the fragment transaction commit so the dialog can be found by its tag.
        FanTestSession.idleUntil(() -> false, 200);
        EditTextDialogFragment field = (EditTextDialogFragment) edit.getSupportFragmentManager().findFragmentByTag("edit_text_dialog");
        assertNotNull(field);
        field.editText.setText("Ferry horns, mostly.");
        ((androidx.appcompat.app.AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FanTestSession.idleUntil(() -> false, 200);
        assertEquals("Ferry horns, mostly.", ((TextView) edit.findViewById(R.id.fan_bio_bio)).getText().toString());

        edit.findViewById(R.id.save_button).performClick();
        assertTrue("saved, the screen closes", FanTestSession.idleUntil(edit::isFinishing, 10000));
        // A fresh bootstrap reloads the fan's state; the check passes only when the reload has
        // succeeded and the saved bio is the new text, within 10 s.
        Throwable[] reload = {new AssertionError("no bootstrap")};
        ConnectionManager.getInstance().retry(error -> reload[0] = error);
        assertTrue(FanTestSession.idleUntil(() -> reload[0] == null
                && "Ferry horns, mostly.".equals(AppServices.getFanState().loadEditableBio().getBio()), 10000));
    }

    @Test
    public void opensThePrivacyPolicyAndTheLicences() throws Exception {
        preference("privacy").getOnPreferenceClickListener().onPreferenceClick(preference("privacy"));
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(LegalWebviewActivity2.class.getName(), privacy.getComponent().getClassName());
        // The privacy page address is the stub server's local address and port with the privacy
        // path, so the test builds its expected value from server.getPort().
        assertEquals("http://127.0.0.1:" + server.getPort() + "/privacy", privacy.getStringExtra("com.mivevex.androix.support.url"));

        preference("legalInfo").getOnPreferenceClickListener().onPreferenceClick(preference("legalInfo"));
        Intent legal = shadowOf(root).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        LegalActivity licences = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        RecyclerView list = licences.findViewById(R.id.licenses);
        // The licence list needs more than three entries; the exact count is not fixed.
        assertTrue(list.getAdapter().getItemCount() > 3);
        assertEquals("Open source licenses", licences.titleView.getText().toString());
    }
}
