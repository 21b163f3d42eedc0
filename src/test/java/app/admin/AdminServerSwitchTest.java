package app.admin;

import static com.mivevex.androix.AppStartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.user.data.CheckLoginResponse;
import com.mivevex.shared.network.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.api.UserApi;
import stubserver.StubServer;

/** The admin screen's server switch: prod webapps, staging with its HTTP login, a dev server. */
@RunWith(RobolectricTestRunner.class)
public class AdminServerSwitchTest {
    private StubServer server;
    private StubServer other;
    /**
     * Admin fragment read from the root activity after the admin intent has been delivered to it.
     */
    private AdminFragment admin;

    @Before
    public void openAdmin() throws Exception {
        server = AppStartTest.startStandIn();
        ActivityController<RootActivity> root = AppStartTest.launch();
        FanApp.getInstance().openAdmin();
        // The admin screen arrives as a started intent, which is passed back to the running root
        // activity so that its current fragment becomes the admin fragment cast below.
        root.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle(300);
        admin = (AdminFragment) root.get().getCurrentFragment();
    }

    @After
    public void stopServers() {
        server.stop();
        if (other != null) {
            other.stop();
        }
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(Dialog dialog, int item) throws InterruptedException {
        // The item is clicked through the list, using a view taken from the adapter, so the
        // dialog's item listener runs as it would for a tap. Only androidx AlertDialogs are
        // handled here.
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle(100);
    }

    /** The app's dialogs are androidx's or the platform's. */
    private static void press(Dialog dialog, int button) throws InterruptedException {
        // Picks the button from whichever AlertDialog class the dialog is; the idle lets the
        // click's result, such as a follow-up dialog, appear.
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        idle(100);
    }

    private String serverRow() {
        return ((TextView) admin.getView().findViewById(R.id.admin_value_server)).getText().toString();
    }

    private void pickServer(int which) throws InterruptedException {
        // Opens the server list and picks by position. The tests use 0, 1 and 2 and follow them
        // with the prod, staging and dev flows.
        admin.getView().findViewById(R.id.admin_item_server).performClick();
        choose(latest(), which);
    }

    @Test
    public void devServerTakesTheNextRequests() throws Exception {
        pickServer(2);
        Dialog input = latest();
        EditText subdomain = AppStartTest.find(input.getWindow().getDecorView(), EditText.class);
        assertEquals("127.0.0.1:" + server.getPort(), subdomain.getText().toString());
        subdomain.setText("alpha");
        press(input, DialogInterface.BUTTON_POSITIVE);
        assertEquals(API.Environment.DEV, API.getEnvironment());
        // A bare name becomes a subdomain of the dev domain, both for requests and for the server
        // row.
        assertEquals("alpha.devsite.example", API.getInstance().getHost());
        assertEquals("alpha.devsite.example", serverRow());
        // Switching servers shows a restart notice, which is dismissed before the next pick.
        assertTrue(latest().isShowing()); // the restart notice
        press(latest(), DialogInterface.BUTTON_POSITIVE);

        // another server, named by its address: the next call goes there
        other = new StubServer(0);
        other.start();
        server.stop();
        pickServer(2);
        input = latest();
        AppStartTest.find(input.getWindow().getDecorView(), EditText.class).setText("127.0.0.1:" + other.getPort());
        press(input, DialogInterface.BUTTON_POSITIVE);
        CheckLoginResponse accounts = Executors.newSingleThreadExecutor()
                .submit(() -> UserApi.getInstance().checkLogin("bram")).get(10, TimeUnit.SECONDS);
        assertEquals("bram@fans.example", accounts.getAccounts().get(0).getEmail());
    }

    @Test
    public void stagingNeedsItsLoginAndProdItsWebapp() throws Exception {
        // staging web2: without a password nothing changes
        pickServer(1);
        // Item 1 of the staging webapp list is web2, as the host and webapp assertions below show.
        choose(latest(), 1);
        Dialog login = latest();
        ((TextView) login.findViewById(R.id.username)).setText("tester");
        press(login, DialogInterface.BUTTON_POSITIVE);
        // With only a user name filled, the login is not accepted and the environment stays DEV.
        assertEquals(API.Environment.DEV, API.getEnvironment());

        pickServer(1);
        choose(latest(), 1);
        login = latest();
        ((TextView) login.findViewById(R.id.username)).setText("tester");
        ((TextView) login.findViewById(R.id.password)).setText("s3cret");
        // With both fields filled the switch happens. The host is web2 on the staging domain, the
        // credentials are kept on API, and the admin rows show the server and the webapp
        // separately.
        press(login, DialogInterface.BUTTON_POSITIVE);
        assertEquals(API.Environment.STAGING, API.getEnvironment());
        assertEquals("web2.staging.devsite.example", API.getInstance().getHost());
        assertEquals("tester", API.getStagingUsername());
        assertEquals("s3cret", API.getStagingPassword());
        assertEquals("staging.devsite.example", serverRow());
        assertEquals("web2", ((TextView) admin.getView().findViewById(R.id.admin_value_webapp)).getText().toString());

        // prod with its default webapp
        pickServer(0);
        // For prod, the negative button keeps the default webapp. No prod webapp is set, and URLs
        // are built on the prod host over https.
        press(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(API.Environment.PROD, API.getEnvironment());
        assertNull(API.getProdWebapp());
        assertEquals("music.example", API.getInstance().getHost());
        assertEquals("https://music.example/api/x", API.getInstance().buildUrl("/api/x").toString());
    }
}
