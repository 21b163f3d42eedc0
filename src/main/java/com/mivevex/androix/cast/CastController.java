/*
 * Tracks Cast availability and sessions for the app through one lazily created instance. The
 * constructor registers for Cast state changes and session events. If the Cast framework throws
 * during setup, castContext stays null and castState keeps NO_DEVICES_AVAILABLE. State changes are
 * stored and then posted to observers as CastState objects. Starting or resuming a session
 * switches the player to Cast, while ending or suspending it switches back to local playback.
 */
package com.mivevex.androix.cast;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.player.Player;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

/**
 * Follows the Cast framework: posts each Cast state change as a CastState on getObservable(), and
 * moves playback to the receiver when a session starts and back to the device when it ends. Where
 * Cast can't run (no Play services, no receiver) it reports no devices and stays out of the way.
 */
public class CastController implements CastStateListener {
    private static final BCLog log = BCLog.playerLog;

    /**
     * A com.google.android.gms.cast.framework.CastState value.
     */
    public static class CastState {
        public final int state;

        public CastState(int state) {
            this.state = state;
        }
    }

    private static CastController instance;

    /**
     * Synchronized so concurrent first calls build a single controller from FanApp's instance.
     */
    public static synchronized CastController getInstance() {
        if (instance == null) {
            instance = new CastController(FanApp.getInstance());
        }
        return instance;
    }

    private final NamedObservable observable = new NamedObservable("cast");
    private final CastContext castContext;
    /**
     * Stays at NO_DEVICES_AVAILABLE if setup fails, so callers then see no devices.
     */
    private int castState = com.google.android.gms.cast.framework.CastState.NO_DEVICES_AVAILABLE;

    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // Starting and resuming both route playback to the receiver.
            PlayerController.getInstance().setPlayerType(Player.PlayerType.CAST);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            PlayerController.getInstance().setPlayerType(Player.PlayerType.CAST);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Ending and suspending both hand playback back to the device.
            PlayerController.getInstance().setPlayerType(Player.PlayerType.LOCAL);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            PlayerController.getInstance().setPlayerType(Player.PlayerType.LOCAL);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            // The in-between callbacks only log; the player type changes only on the callbacks
            // above.
            log.info("CastController - session starting");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            log.warn("CastController - session failed to start:", error);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            log.info("CastController - session ending");
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            log.info("CastController - session resuming");
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            log.warn("CastController - session failed to resume:", error);
        }
    };

    private CastController(Context context) {
        CastContext cast = null;
        // Runtime errors and linkage errors while reaching Cast are caught, so the app keeps
        // running without it.
        try {
            cast = CastContext.getSharedInstance(context);
            cast.addCastStateListener(this);
            cast.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            // Read after the listeners are added, so the stored state starts as the framework's
            // current one.
            castState = cast.getCastState();
        } catch (RuntimeException | LinkageError e) {
            log.warn("CastController - Cast is not available:", e.getMessage());
            // Reset so getRouteSelector returns null even if the failure came after the context
            // was obtained.
            cast = null;
        }
        castContext = cast;
    }

    public NamedObservable getObservable() {
        return observable;
    }

    public int getCastState() {
        return castState;
    }

    /**
     * The routes a cast button offers; null where Cast isn't available.
     */
    public MediaRouteSelector getRouteSelector() {
        // Callers treat null as Cast being unavailable.
        return castContext == null ? null : castContext.getMergedSelector();
    }

    @Override
    public void onCastStateChanged(int state) {
        // Stored before notifying so observers calling getCastState see the new value.
        castState = state;
        observable.notifyObservers(new CastState(state));
    }
}
