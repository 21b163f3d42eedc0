/*
 * Foreground service that mirrors the player into the shared media session and the media-style
 * notification. It observes PlayerEvents: a queue change rebuilds the session queue, and each
 * NotificationType event refreshes the playback state, with metadata rebuilt on track or queue
 * changes. Metadata is published at once when a track has no art id; otherwise it waits for the
 * asynchronous artwork load, whose callbacks drop results for tracks that are no longer current.
 * showNotification builds the notification from the session's current metadata, activates the
 * session and keeps the service in the foreground under notification id 1, while onStartCommand
 * posts a placeholder under the same id when no track is loaded yet.
 */
package com.mivevex.androix.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;

import notifications.NotificationChannels;
import app.player.queue.TrackQueue;
import services.AppServices;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import androidx.media.app.NotificationCompat.MediaStyle;

public class PlayerService extends Service implements Observer {

	public static final BCLog log = BCLog.playerLog;

	/**
	 * Static bridge used by the artwork callbacks in buildMetadata to reach the instance method.
	 */
	public static void onArtworkLoaded(PlayerService playerService, MediaMetadataCompat.Builder metadataBuilder, Bitmap thumb) {

		playerService.addArtworkToMetadata(metadataBuilder, thumb);
	}

	/**
	 * The key code doubles as the request code, so each action keeps its own PendingIntent instead
	 * of one replacing another's extras; setPackage limits the broadcast to this app.
	 */
	public static PendingIntent mediaButtonPendingIntent(Context context, int action) {

		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
		i.setPackage(context.getPackageName());
		i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, action));

		return PendingIntent.getBroadcast(context, action, i, PendingIntent.FLAG_IMMUTABLE);
	}

	public static class AudioNoisyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Pause when headphones are unplugged
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				PlayerController playerController = PlayerController.getInstance();
				// Only a playing or buffering player is paused, so a paused or stopped player gets
				// no extra call.
				if (playerController.isPlaying() || playerController.isBuffering()) {
					playerController.pause();
				}
			}
		}
	}

	/**
	 * wasPlaying and lastQueueItemId record what the notification last showed; updatePlaybackState
	 * reposts only when either changes or the session is inactive, and endMediaSession resets both
	 * so the next update reposts.
	 */
	public boolean wasPlaying = false;
	public long lastQueueItemId = -1L;
	public AudioNoisyReceiver noisyReceiver;

	/**
	 * Returned from onBind; SharedMediaSession casts it to LocalBinder to get this service
	 * instance directly.
	 */
	public final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {

		public PlayerService getService() {

			return PlayerService.this;
		}
	}

	/**
	 * Returns once the shared session has been released, so a late artwork callback can't recreate
	 * a session through getMediaSession.
	 */
	public final void addArtworkToMetadata(MediaMetadataCompat.Builder metadataBuilder, Bitmap thumb) {

		if (!SharedMediaSession.getInstance().isSessionCreated()) {
			return;
		}

		metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, thumb);
		setMetadata(metadataBuilder.build());
		// setMetadata leaves its placeholder state; the artwork arrives after updatePlaybackState,
		// so the player's own state and actions go out again.
		TrackInfo currentTrack = PlayerController.getInstance().getCurrentTrack();
		if (currentTrack != null) {
			buildPlaybackState(currentTrack);
		}
		showNotification();
	}

	/**
	 * Clears the change tracking and deactivates an active session, then asks SharedMediaSession
	 * to stop, which may unbind and stop this service.
	 */
	public final void endMediaSession() {

		log.info("PlayerService - ending media session");
		wasPlaying = false;
		lastQueueItemId = -1L;

		if (SharedMediaSession.getInstance().isSessionActive()) {
			MediaSessionCompat mediaSession = getMediaSession();
			mediaSession.setActive(false);
		}
		SharedMediaSession.getInstance().stop();
	}

	public final MediaSessionCompat getMediaSession() {

		return SharedMediaSession.getInstance().getOrCreateSession(this);
	}

	/**
	 * With shouldUpdateMetadata, metadata is rebuilt before the state, though its artwork part may
	 * finish later; the notification is then reposted only on a real change.
	 */
	public final void updatePlaybackState(boolean shouldUpdateMetadata) {

		PlayerController playerController = PlayerController.getInstance();
		TrackInfo currentTrack = playerController.getCurrentTrack();

		if (currentTrack == null) {
			// No current track: reset the session's playback state.
			PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
			// State 0 is STATE_NONE at 1 ms, and only play-from-search is offered, so voice search
			// can still start playback with nothing loaded.
			stateBuilder.setBufferedPosition(1L);
			stateBuilder.setState(0, 1, playerController.getPlaybackRate());
			stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
			MediaSessionCompat mediaSession = getMediaSession();
			mediaSession.setPlaybackState(stateBuilder.build());
			return;
		}

		if (shouldUpdateMetadata) {
			buildMetadata(currentTrack);
		}
		buildPlaybackState(currentTrack);

		// Session activity stands in for whether a notification is up, because showNotification is
		// what activates the session. For example, pausing the same item turns isNowPlaying from
		// true to false and reposts, while a progress update on the same playing item does not.
		boolean wasPlayerPlaying = SharedMediaSession.getInstance().isSessionActive();
		boolean isNowPlaying = playerController.isPlaying() || playerController.isBuffering();
		long isNowQueueItemId = currentTrack.getQueueItemID();

		if (!wasPlayerPlaying || isNowPlaying != wasPlaying || isNowQueueItemId != lastQueueItemId) {
			wasPlaying = isNowPlaying;
			lastQueueItemId = isNowQueueItemId;

			showNotification();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// the foreground notification needs its channel
		NotificationChannels.ensureChannels(this);

		noisyReceiver = new AudioNoisyReceiver();
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		// Pairs with the unregister in onDestroy; the filter admits only the becoming-noisy
		// broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisyReceiver, filter);

		PlayerEvents.getInstance().getObservable().addObserver(this);

		log.info("PlayerService created.");
	}

	@Override
	public void onDestroy() {

		// Pairs with the registrations in onCreate.
		unregisterReceiver(noisyReceiver);
		PlayerEvents.getInstance().getObservable().deleteObserver(this);

		super.onDestroy();

		log.info("PlayerService destroyed.");
		SharedMediaSession.getInstance().release();
	}

	/**
	 * Routes a media button intent to the session callback, then on O and later makes sure the
	 * service is foreground before returning START_NOT_STICKY, so the system won't restart it
	 * after a kill.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		log.info("PlayerService - onStartCommand ", intent);
		if (intent == null) {
			return START_NOT_STICKY;
		}

		MediaButtonReceiver.handleIntent(getMediaSession(), intent);
		// Looks for an active notification with id 1, the id every startForeground call here uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The player notification is already showing.
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
				if (sbn.getId() == 1) {
					return START_NOT_STICKY;
				}
			}

			TrackInfo trackInfo = PlayerController.getInstance().getCurrentTrack();
			SharedMediaSession.getInstance().isSessionActive();
			if (trackInfo == null) {
				// Nothing to show yet, so go foreground with a placeholder notification.
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NotificationChannels.PLAYBACK_CHANNEL_ID);
				notificationBuilder.setContentText(getString(R.string.notification_audio_service_initializing));
				notificationBuilder.setSmallIcon(R.drawable.ic_notification);
				notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
				notificationBuilder.setWhen(0L);

				Intent appIntent = new Intent(this, RootActivity.class);
				appIntent.setAction(Intent.ACTION_VIEW);
				// Request code 31330 matches the one in buildNotification, and FLAG_UPDATE_CURRENT
				// makes both resolve to one PendingIntent for this activity intent.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 31330, appIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				notificationBuilder.setContentIntent(pendingIntent);

				// From UPSIDE_DOWN_CAKE on, the media-playback service type is passed explicitly;
				// earlier releases use the two-argument call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(1, notificationBuilder.build());
				}
			}
			else {
				// With a track loaded the real state and notification are built, and the
				// notification is posted because the session is still inactive at this point.
				updatePlaybackState(true);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Removing the task pauses playback and ends the session, which may stop this service unless
	 * MediaBrowserService is running.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {

		super.onTaskRemoved(rootIntent);
		PlayerController.getInstance().pause();
		endMediaSession();
	}

	/**
	 * Used by SharedMediaSession.disconnect when MediaBrowserService keeps this service alive; the
	 * notification goes away but the service keeps running.
	 */
	public void removeForeground() {

		stopForeground(STOP_FOREGROUND_REMOVE);
	}

	public final void setMetadata(MediaMetadataCompat metadata) {

		MediaSessionCompat mediaSession = getMediaSession();
		mediaSession.setMetadata(metadata);

		// Each metadata publish also pushes a PLAYING state at position 0 with speed 0, replacing
		// what buildPlaybackState set; updatePlaybackState and addArtworkToMetadata build the real
		// state after it.
		PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
			.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
			.build();
			mediaSession.setPlaybackState(playbackState);
	}

	/**
	 * Reads only the session controller's metadata, not the current TrackInfo, so it returns null
	 * until setMetadata has run and showNotification then changes nothing.
	 */
	public final Notification buildNotification() {

		PlayerController playerController = PlayerController.getInstance();
		MediaSessionCompat mediaSession = getMediaSession();
		MediaControllerCompat controller = mediaSession.getController();
		MediaMetadataCompat mediaMetadata = controller.getMetadata();

		if (mediaMetadata == null) {

			return null;
		}

		MediaDescriptionCompat description;
		// getDescription can throw a RuntimeException; the bitmap-blob message is logged on its
		// own, and null is returned either way so no notification is posted.
		try {
			description = mediaMetadata.getDescription();
		} catch (RuntimeException e) {
			if (Objects.equals(e.getMessage(), "Could not read bitmap blob.")) {
				log.error("PlayerService - failed to read the MediaSession's metadata bitmap blob.", e);
			} else {
				log.error("PlayerService - failed to obtain the MediaSession's metadata description.", e);
			}
			return null;
		}

		NotificationCompat.Builder builder;
		// Above N_MR1 the channel-id constructor is used; older releases use the constructor
		// without a channel.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			builder = new NotificationCompat.Builder(this, NotificationChannels.PLAYBACK_CHANNEL_ID);
		} else {
			builder = new NotificationCompat.Builder(this);
		}

		Intent appIntent = new Intent(this, RootActivity.class);
		appIntent.setAction(Intent.ACTION_VIEW);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 31330, appIntent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(description.getTitle());
		builder.setContentText(description.getSubtitle());
		builder.setSubText(description.getDescription());
		Bitmap thumb = description.getIconBitmap();
		if (thumb != null) {
			if (!thumb.isRecycled()) {
				try {

					// The artwork is copied so the notification holds its own bitmap; on
					// OutOfMemoryError an immutable RGB_565 copy, two bytes per pixel instead of
					// four for ARGB_8888, is tried, and if that fails too the notification has no
					// large icon.
					thumb = thumb.copy(thumb.getConfig(), true);
					builder.setLargeIcon(thumb);

				} catch (OutOfMemoryError e) {
					try {

						thumb = thumb.copy(Bitmap.Config.RGB_565, false);
						builder.setLargeIcon(thumb);

					} catch (OutOfMemoryError e2) {
						log.error("PlayerService - failed to apply the bitmap to the notification.", e);
						builder.setLargeIcon(null);
					}
				}
			}
			else {
				// A recycled bitmap can't be used; leave the notification without artwork.
				log.error("PlayerService - encountered an already-recycled bitmap while updating the notification");
			}
		}
		builder.setVisibility(Notification.VISIBILITY_PUBLIC);
		builder.setShowWhen(false);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setContentIntent(pendingIntent);
		// Dismissing the notification sends a media STOP key, the same as the close action.
		builder.setDeleteIntent(mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_STOP));
		builder.setSmallIcon(R.drawable.ic_notification);
		builder.setColor(ContextCompat.getColor(this, R.color.bcDarkBleu));
		builder.setCategory(Notification.CATEGORY_TRANSPORT);

		MediaStyle style = new MediaStyle(builder);
		MediaSessionCompat.Token token = mediaSession.getSessionToken();
		style.setMediaSession(token);
		// Exactly four actions are added, previous, one play or pause, next and close, so
		// compact-view indices 0, 1 and 2 are previous, play/pause and next, leaving close for the
		// expanded view.
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_previous,
			getString(R.string.notification_action_back),
			mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
			if (playerController.isPlaying() || playerController.isBuffering()) {
				builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_pause,
					getString(R.string.notification_action_pause),
					mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_PAUSE)));
			} else {
				// From a stopped player the play button sends REWIND rather than PLAY, which
				// MediaSessionCallback.onRewind turns into a seek to 0.
				if (playerController.isStopped()) {
					builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play,
						getString(R.string.notification_action_play),
						mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_REWIND)));
					} else {
						builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play,
							getString(R.string.notification_action_play),
							mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_PLAY)));
			}
		}
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_next,
			getString(R.string.notification_action_next),
			mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_NEXT)));
		builder.addAction(new NotificationCompat.Action(R.drawable.shared_ic_x,
			getString(R.string.notification_action_close),
			mediaButtonPendingIntent(this, KeyEvent.KEYCODE_MEDIA_STOP)));
		style.setShowActionsInCompactView(0, 1, 2);
		builder.setWhen(0);

		builder.setStyle(style);

		return builder.build();
	}

	/**
	 * A null result, from missing metadata or a failed description, leaves the session's active
	 * flag and the foreground state as they were.
	 */
	public final void showNotification() {

		Notification n;
		try {
			n = buildNotification();
		}
		catch (OutOfMemoryError e) {

			// Out of memory: request a garbage collection and try once more.
			log.warn("PlayerService - out of memory when trying to show notification, clearing image thumb cache and trying again.", e);
			System.gc();
			try {
				n = buildNotification();
			}
			catch (OutOfMemoryError e2) {
				log.error("PlayerService - still out of memory after clearing the thumb cache.", e2);
				n = null;
			}
		}

		if (n != null) {

			MediaSessionCompat mediaSession = getMediaSession();
			// Activating the session here is what updatePlaybackState later reads as the
			// notification having been shown.
			mediaSession.setActive(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
			} else {
				startForeground(1, n);
			}
		}
	}

	public final void buildMetadata(TrackInfo trackInfo) {

		final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		// Duration goes in as milliseconds; radio tracks use the whole show's duration instead of
		// the track's, so 3600.4 s rounds to 3600400.
		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, Math.round(
			(trackInfo.isRadio() ? trackInfo.getChapterMetadata().getShowDuration() : trackInfo.getDuration()) * 1000));
	  	if (!TextUtils.isEmpty(trackInfo.getAlbumTitle())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackInfo.getAlbumTitle());
		}
		if (!TextUtils.isEmpty(trackInfo.getCustomArtist())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getCustomArtist());
		}
		else {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackInfo.getArtist());
		}
	  	if (!TextUtils.isEmpty(trackInfo.getTitle())) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackInfo.getTitle());
		}
		builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
			String.valueOf(trackInfo.getTrackID()));

		// With an art id only the URI is set at first and the metadata waits for the load; both
		// callbacks run on the main thread, drop the result when the player has moved to another
		// queue item, and otherwise publish with or without a bitmap.
		Long artId = trackInfo.getArtID();
		if (artId != null) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, Artwork.getUrlForMediaDescription(artId));
			Artwork.load(trackInfo.getArtID()).
				onValue(new Promise.MainThreadValueCallback<Bitmap>() {
					@Override
					public void acceptOnMain(Bitmap payload) {

						if (!isCurrentTrack(trackInfo)) {
							return;
						}
						onArtworkLoaded(PlayerService.this, builder, payload);
					}
				}).
				onError(new Promise.MainThreadErrorCallback() {
					@Override
					public void rejectOnMain(String message, Throwable e) {

						if (!isCurrentTrack(trackInfo)) {
							return;
						}
						// Still publish the metadata, just without artwork.
						onArtworkLoaded(PlayerService.this, builder, null);
					}
				});
		} else {
			setMetadata(builder.build());
		}
	}

	/**
	 * Compares queue item ids, so the same track queued twice counts as two items; returns false
	 * when no track is current.
	 */
	private static boolean isCurrentTrack(TrackInfo trackInfo) {

		TrackInfo current = PlayerController.getInstance().getCurrentTrack();
		if (current == null) {
			return false;
		}
		long currentId = current.getQueueItemID();
		return currentId == trackInfo.getQueueItemID();
	}

	/**
	 * Mirrors the player queue into the session, and a null queue clears the session's queue.
	 */
	public final void updateQueue() {

		MediaSessionCompat mediaSession = getMediaSession();
		List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<MediaSessionCompat.QueueItem>();

		TrackQueue queue = PlayerController.getInstance().getQueue();
		if (queue == null) {
			mediaSession.setQueue(null);
			return;
		}

		for (TrackInfo info : queue.copyTracks()) {

			MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
				.setTitle(info.getTitle())
				.setMediaId(MediaBrowserService.MediaIds.talreviaId(info))
				.setSubtitle(info.getArtist())
				.build();
			// The queue id is the track's queue item id, the same value setActiveQueueItemId
			// reports and onSkipToQueueItem passes back to the player.
			MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description,
				info.getQueueItemID());
			queueItems.add(queueItem);
		}

		mediaSession.setQueue(queueItems);
	}

	/**
	 * SEEKING is reported as PLAYING and any state not listed as STOPPED.
	 */
	public final void buildPlaybackState(TrackInfo trackinfo) {

		MediaSessionCompat mediaSession = getMediaSession();
		PlayerController playerController = PlayerController.getInstance();

		final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
		int playerState;

		switch (playerController.getState()) {
			case PAUSED:
				playerState = PlaybackStateCompat.STATE_PAUSED;
				break;
			case PLAYING:
			case SEEKING:
				playerState = PlaybackStateCompat.STATE_PLAYING;
				break;
			case BUFFERING:
				playerState = PlaybackStateCompat.STATE_BUFFERING;
				break;
			default:
				playerState = PlaybackStateCompat.STATE_STOPPED;
		}

		// Player positions are seconds and the session's are milliseconds, so 12.5 s becomes
		// 12500.
		stateBuilder.setState(playerState,
			(long)(playerController.getCurrentPosition() * 1000), playerController.getPlaybackRate());
		stateBuilder.setBufferedPosition((long)(playerController.getBufferedDuration() * 1000));
		stateBuilder.setActiveQueueItemId(trackinfo.getQueueItemID());

		// Exactly one of PAUSE or PLAY is offered, matching the notification's middle button,
		// alongside search, skip, stop and rewind.
		long actions = PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
			(playerController.isPlaying() || playerController.isBuffering()
		   		? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY) |
			PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
			PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
			PlaybackStateCompat.ACTION_STOP |
			PlaybackStateCompat.ACTION_REWIND;

		stateBuilder.setActions(actions);

		boolean authenticated = AppServices.getSession().isLoggedIn();
		String talreviaType = trackinfo.getTalreviaType();
		long talreviaId = trackinfo.getTalreviaID();
		long bandId = trackinfo.getBandID();

		// For a logged-in user a wishlisted item gets a remove action, an item that is only in the
		// collection or has type q gets none, and anything else gets an add action; a logged-out
		// user gets none. The extras are what MediaSessionCallback.onCustomAction reads back.
		if (authenticated && (AppServices.getCollection().isInCollection(talreviaType, talreviaId) || AppServices.getWishlist().contains(talreviaType, talreviaId) || "q".equals(talreviaType))) {
			// If the wishlist already contains this item, offer to remove it
			if (AppServices.getWishlist().contains(talreviaType, talreviaId)) {
				Bundle extras = new Bundle();
				extras.putString("talrevia_type", talreviaType);
				extras.putLong("talrevia_id", talreviaId);
				extras.putLong("band_id", bandId);
				extras.putBoolean("remove_from_wishlist", true);
				stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.fromCustomAction(
					new PlaybackState.CustomAction.Builder("bandcamp_wishlist",
					"Remove from wishlist",
					R.drawable.auto_wishlist_heart_on
				).setExtras(extras).build()));
			}
		} else if (!"q".equals(talreviaType) && authenticated) {
			// Otherwise offer to add to wishlist
			Bundle extras = new Bundle();
			extras.putString("talrevia_type", talreviaType);
			extras.putLong("talrevia_id", talreviaId);
			extras.putLong("band_id", bandId);
			extras.putBoolean("remove_from_wishlist", false);
			stateBuilder.addCustomAction(PlaybackStateCompat.CustomAction.fromCustomAction(
				new PlaybackState.CustomAction.Builder("bandcamp_wishlist",
				getString(R.string.wishlist),
				R.drawable.auto_wishlist_heart_off

			).setExtras(extras).build()));
		}

		mediaSession.setPlaybackState(stateBuilder.build());
	}

	/**
	 * QUEUE_CHANGED rebuilds the queue before the state so the active queue item id refers to the
	 * new queue; among other events only TRACK_CHANGED also rebuilds metadata.
	 */
	@Override
	public void update(Observable observable, Object data) {

		if (!(data instanceof PlayerEvents.NotificationType)) {
			return;
		}

		PlayerEvents.NotificationType notification = (PlayerEvents.NotificationType) data;

		if (notification == PlayerEvents.NotificationType.QUEUE_CHANGED) {
			updateQueue();
			updatePlaybackState(true);
		} else {
			updatePlaybackState(notification == PlayerEvents.NotificationType.TRACK_CHANGED);
		}
	}
}
