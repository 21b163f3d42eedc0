/*
 * Process-wide holder of the media session and of the binding to PlayerService. connect starts the
 * service in the foreground, binds to it and stores a pending action, which onServiceConnected
 * posts to the main thread. Calling stop while the service is starting sets stopRequested, so
 * onServiceConnected disconnects instead of running the action. disconnect unbinds, then stops the
 * service unless MediaBrowserService is running, in which case it only drops the foreground
 * notification. The session and connection methods are synchronized on the instance; the two
 * ServiceConnection callbacks are not, apart from the pending-action handoff.
 */
package com.mivevex.androix.player;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.session.MediaButtonReceiver;

import com.mivevex.androix.FanApp;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;

public class SharedMediaSession implements ServiceConnection {

	public static final BCLog log = BCLog.playerLog;

	public static final SharedMediaSession INSTANCE = new SharedMediaSession();

	public static SharedMediaSession getInstance() {

		return INSTANCE;
	}

	/**
	 * One callback object serves every session getOrCreateSession creates, including those created
	 * after release.
	 */
	public static final MediaSessionCallback callback = new MediaSessionCallback();

	public static boolean isCarMode(Context context) {

		UiModeManager modeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		int currentModeType = modeManager.getCurrentModeType();
		return currentModeType == Configuration.UI_MODE_TYPE_CAR;
	}

	/**
	 * starting is true from connect until onServiceConnected; stopRequested or connectionFailed
	 * set in that window makes onServiceConnected tear down instead of running the pending action.
	 */
	public boolean stopRequested = false;
	public boolean connectionFailed = false;
	public boolean starting = false;

	public boolean bound = false;
	public MediaSessionCompat mediaSession;
	public PlayerService playerService;
	public Runnable pendingAction;

	/**
	 * The session is created lazily and inactive, and PlayerService.showNotification activates it;
	 * after release the next call builds a fresh session.
	 */
	public synchronized MediaSessionCompat getOrCreateSession(Context context) {

		if (mediaSession == null) {

			// Naming the MediaButtonReceiver component lets media button events reach this
			// session.
			ComponentName cn = new ComponentName(context, MediaButtonReceiver.class);
			mediaSession = new MediaSessionCompat(context, "bandcamp_fan_app", cn, null);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
				| MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
			mediaSession.setCallback(callback);
			mediaSession.setActive(false);
		}

		return mediaSession;
	}

	public synchronized boolean isSessionCreated() {

		return mediaSession != null;
	}

	public synchronized boolean isSessionActive() {

		return mediaSession != null && mediaSession.isActive();
	}

	/**
	 * Returns without unbinding when no service instance is known, so bound keeps its value.
	 */
	public final synchronized void disconnect(Context context) {

		if (context == null || playerService == null) {
			return;
		}

		if (bound) {
			log.debug("SharedMediaSession - disconnect the context from the player service");
			context.unbindService(this);
			bound = false;
		}
		log.debug("is MediaBrowserService running?: " + MediaBrowserService.isServiceRunning());
		if (!MediaBrowserService.isServiceRunning()) { // if the media browser service instance is running then leave the player service on for that.
			log.debug("SharedMediaSession - stopping the player service");
			playerService.stopSelf();
			playerService = null;
		} else if (MediaBrowserService.isServiceRunning()) {
			playerService.removeForeground();
		}
	}

	/**
	 * Called from PlayerService.onDestroy; bound is cleared without an unbind call.
	 */
	public synchronized void release() {

		if (mediaSession != null) {
			mediaSession.release();
		}
		mediaSession = null;
		playerService = null;
		bound = false;
	}

	public synchronized void connect(Runnable pendingAction) {

		Context context = FanApp.getInstance().getBaseContext();
		if (context == null) {
			return;
		}

		// A fresh start resets both flags and replaces any earlier pending action; bound is set as
		// soon as bindService returns, before the connection arrives.
		if (playerService == null || !bound) {
			starting = true;
			connectionFailed = false;
			stopRequested = false;
			this.pendingAction = pendingAction;

			try {
				Intent intent = new Intent(context, PlayerService.class);

				// startForegroundService requires the service to call startForeground soon
				// afterwards, which onStartCommand does with either the real or the placeholder
				// notification.
				ContextCompat.startForegroundService(context, intent);
				context.bindService(intent, this, Context.BIND_AUTO_CREATE);
				bound = true;
			} catch (Exception e) {
				connectionFailed = true;
				log.error(e, "exception starting up player service");
			}
		} else {
			// Already bound: the action is posted to the main thread at once instead of waiting
			// for a connection.
			if (pendingAction != null) {
				new Handler(Looper.getMainLooper()).post(pendingAction);
			}
		}
	}

	public synchronized void stop() {

		if (starting) {
			log.debug("SharedMediaSession - attempted to stop playback services while starting up, will stop once connected");
			stopRequested = true;
		} else {
			disconnect(FanApp.getInstance().getBaseContext());
		}
	}

	/**
	 * If the binder is not a LocalBinder, the cast fails, which is logged, and playerService stays
	 * unset.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

		starting = false;

		try {
			playerService = ((PlayerService.LocalBinder)service).getService();

			if (connectionFailed || stopRequested) {
				log.debug("SharedMediaSession - killing playback services after connection");
				log.debug("Calling killPlayerService from onServiceConnected");
				disconnect(FanApp.getInstance().getBaseContext());
			} else {
				// Complete any pending action with a copy to avoid concurrent modifications.
				Runnable runnable;
				// Takes the action and clears the field under the lock, so a concurrent connect
				// can't have its new action consumed or run twice.
				synchronized (SharedMediaSession.this) {
					runnable = pendingAction;
					pendingAction = null;
				}
				if (runnable != null) {
					new Handler(Looper.getMainLooper()).post(runnable);
				}
			}

		} catch (ClassCastException e) {
			log.error(e, "failed to connect to service", service, "was not a PlayerService.Binder");
		}
	}

	/**
	 * Only bound is cleared and playerService is kept, so the next connect rebinds.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {

		this.bound = false;
	}
}
