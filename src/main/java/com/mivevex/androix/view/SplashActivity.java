/*
 * Shows the splash screen, keeps the launch extras and, on each resume, hands control to
 * SplashPermissions. loadAndLaunch opens RootActivity at once if the shared ConnectionManager is
 * ready. Otherwise it registers a bootstrap callback, starts loading and schedules a 4-second
 * fallback. Whichever fires first launches RootActivity, and the launched flag turns later
 * attempts into no-ops. A bootstrap response that arrives is stored in AppServices before
 * launching.
 */
package com.mivevex.androix.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.sync.data.BootstrapResponse;

import services.AppServices;
import app.connectivity.ConnectionManager;
import app.ui.SplashPermissions;

/**
 * Splash screen that loads the bootstrap data and then launches RootActivity.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Makes sure the bootstrap callback and the timeout together start RootActivity at most once
     * for this activity.
     */
    public boolean launched;
    /**
     * Stays null when the launch intent is null or has no extras. Then nothing is copied into the
     * RootActivity intent.
     */
    public Bundle extras = null;
/**
     * Keep the launch intent's extras to pass them on to RootActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Intercept new permission state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only after the platform's own handling has run.
        SplashPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * When this comes back to the foreground, continue on to the app.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // An IllegalStateException thrown anywhere in this block is handled by initializing
            // AppServices with the app logger and calling continueToApp once more. A null instance
            // skips continuing.
            if (AppServices.getInstance() != null) {
                SplashPermissions.continueToApp(this);
            }
        } catch (IllegalStateException e) {
            Log.e("bandcamp", "Noticed Controllers class wasn't initialized in SplashActivity.onResume.. calling it now.", e);
            AppServices.initialize(FanApp.logger);
            SplashPermissions.continueToApp(this);
        }
    }

    /**
     * Launches RootActivity once, passing along the launch extras.
     */
    public final void launchRootActivity() {
        if (launched) return;
        launched = true;

        // The next screen is opened with ACTION_VIEW and the saved launch extras.
        Intent next = new Intent(this, RootActivity.class);
        next.setAction(Intent.ACTION_VIEW);
        if(extras != null)
            next.putExtras(extras);
        startActivity(next);
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();
    }

    /**
     * Start asynchronously loading the client.
     */
    public void loadAndLaunch() {
        final ConnectionManager connectionMngr = ConnectionManager.getInstance();
        // When the connection is already loaded, there is no callback or timeout.
        if (connectionMngr.isReady()) {
            launchRootActivity();
        } else {
            // The lambda passes the manager along so onBootstrapped can clear this callback.
            connectionMngr.setCallback((bsr, ex) -> onBootstrapped(connectionMngr, bsr, ex));
            connectionMngr.load();
            // Launch anyway if loading takes too long
            Handler handler = new Handler(Looper.getMainLooper());
            // Fallback after 4000 ms. If the bootstrap finished first, this run still happens but
            // does nothing because launched is already set.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchRootActivity();
                }
            }, 4000);
        }
    }

    private void onBootstrapped(ConnectionManager connectionMngr, BootstrapResponse bootstrap, Throwable exception) {
        // Removes this activity's callback from the shared manager before doing anything else.
        connectionMngr.setCallback(null);
        // The exception is ignored. RootActivity launches whether or not a bootstrap arrived, and
        // only a non-null response is stored.
        if (bootstrap != null) {
            AppServices.getInstance().storeBootstrap(bootstrap);
        }
        launchRootActivity();
    }
}
