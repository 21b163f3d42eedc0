/*
 * Runs the settings screen around its SettingsFragment and requests the notification permission on
 * the fragment's behalf. onAttachFragment stores the fragment, and the permission launcher's
 * callback asks it to reload push-notification options after the user answers. The activity
 * listens on the EventBus only between onResume and onPause. It closes itself if it was opened
 * logged out and a login has happened since, or if LinkNavigator handles a new intent. Back
 * presses pop the fragment back stack before leaving the activity.
 */
package com.mivevex.androix.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.startup.LinkNavigator;
import app.ui.BaseActivity;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;
import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;

/**
 * Hosts the collection of setting items (like push notification preferences...)
 */
public class SettingsActivity extends BaseActivity implements ItemHolder {

    // *** STATICS ***

    public static final BCLog LOG = BCLog.uiLog;

    // *** FIELDS ***

    public SettingsFragment settingsFragment;
    /**
     * Registered in onCreate, since registerForActivityResult must be called before the activity
     * is started. requestNotificationPermission launches it.
     */
    public ActivityResultLauncher<String> permissionLauncher;
    /**
     * Captured once in onCreate; onResume compares it with the current login state.
     */
    public boolean loggedOut;

    // *** BUILT-INS ***

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loggedOut = !Login.getInstance().isLoggedIn();

        this.setContentView(R.layout.settings_activity);
        this.setupToolbar(R.id.toolbar, true);

        AppServices.getViewUtils().setupActionBarById(this, R.layout.action_bar_text, R.string.settings_title);

        // Runs whether or not the permission was granted, and in both cases the fragment reloads
        // its push options.
        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean o) {
                LOG.debug("Notification permissions granted? ", o);
                settingsFragment.loadPushNotificationOpts();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notification handler is tried only if the URI handler did not take the intent. If
        // either one handles it, this screen is finished.
        boolean handled = LinkNavigator.handleUri(this, intent) || LinkNavigator.handleNotification(this, intent);
        if (handled) {
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, so events reach this activity only while it
        // is resumed.
        EventBus.getInstance().register(this);

        if (this.loggedOut && Login.getInstance().isLoggedIn()) {
            // Opened while logged out and the user has logged in since: close this screen
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only a SettingsFragment is kept, and any other attached fragment is ignored. This is the
        // framework android.app.Fragment, matching getFragmentManager in onBackPressed.
        if (fragment instanceof SettingsFragment) {
            SettingsFragment settingsFragment = (SettingsFragment) fragment;
            this.settingsFragment = settingsFragment;
        }
    }

    // *** ItemHolder ***

    @Override
    public void onEvent(EventBus event) {
        // Goes back on about half of the events
        if (Math.random() < 0.5) {
            this.onBackPressed();
        }
    }

    // *** Push notifications ***

    public final boolean hasNotificationPermission() {
        // Checks POST_NOTIFICATIONS against the application context.
        return ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestNotificationPermission() {
        // Below API level 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so
        // nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            LOG.debug("Skipping notifications permissions dialog for Android <= 13...");

        } else if (this.hasNotificationPermission()) {
            LOG.debug("Notifications permissions already granted!");

        } else if (this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // The system asks for a rationale after an earlier denial. OK on the dialog launches
            // the request, while Cancel leaves the permission as it is.
            LOG.debug("Showing notifications permissions rationale...");

            new AlertDialog.Builder(this)
                    .setTitle(R.string.enable_push_rationale_title)
                    .setMessage(R.string.enable_push_rationale_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No-op
                        }
                    })
                    .show();
        } else {
            LOG.debug("Directly showing notifications permissions dialog...");
            this.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    // *** NAVIGATION ***

    @Override
    public void onBackPressed() {
        // Removes child fragments from the stack. If there are no more, this closes this activity.
        // If there are, we go back one level, hiding the current fragment and possibly showing
        // the parent one.
        if (this.getFragmentManager().getBackStackEntryCount() > 0) {
            this.getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            // The action bar's up button opens the RootActivity
            case android.R.id.home:
                // Up starts RootActivity with ACTION_VIEW, then finishes this activity once any
                // exit transition has run.
                Intent parentActivityIntent = new Intent(this, RootActivity.class);
                parentActivityIntent.setAction(Intent.ACTION_VIEW);
                startActivity(parentActivityIntent);
                ActivityCompat.finishAfterTransition(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
