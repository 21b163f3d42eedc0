/*
 * Receives transport controls and custom actions from the shared media session and turns them into
 * calls on the player, radio, search, stats and wishlist singletons. Browse media ids are parsed
 * either into a talrevia key with an optional start track or into a radio show id and position,
 * and both routes end in playTalrevia or playRadioEpisode. Those two load what they need
 * asynchronously and start playback from their callbacks. Voice search goes through
 * handleSearchResults, which plays the first hit or, in car mode, publishes an error state,
 * broadcasts a refresh and pauses. SharedMediaSession creates one instance and installs it as the
 * callback of each session it builds.
 */
package com.mivevex.androix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.radio.data.RadioEpisodeList;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.util.BCLog;

import app.api.collection.BandCache;
import radio.RadioController;
import search.SearchManager2;
import services.AppServices;
import app.stats.StatText;
import app.stats.StatsController;

import java.util.List;

import androidx.core.util.Pair;

public class MediaSessionCallback extends MediaSessionCompat.Callback {

	public static final BCLog log = BCLog.playerLog;

	public static BCLog getLog() {

		return log;
	}

	/**
	 * queueItemID is passed unchanged to whichever player call runs and may be null, as it is for
	 * non-track search results; talreviaKey must be non-null because startsWith runs on it first.
	 */
	public final void playTalrevia(final String talreviaKey, Long queueItemID, final String tapEvent) {

		// Keys starting with "q" play as a playlist. Other keys refresh the talrevia in BandCache
		// first.
		if (talreviaKey.startsWith("q")) {
			PlayerController.getInstance().playPlaylistFromStart(talreviaKey, queueItemID, null, tapEvent);
		} else {
			BandCache.getInstance().updateTalrevia(talreviaKey, new BandCache.TalreviaCallback(){
				@Override
				public void onTalreviaUpdated(CollectionItem item, Throwable throwable) {
					if (item == null || throwable != null) {
						getLog().error("MediaSessionCallback - failed to update the requested talrevia");
					}
					// Runs whether or not the refresh succeeded, so a failed update is only logged
					// and playback is still attempted with the same key.
					PlayerController.getInstance().playCollectionTrack(talreviaKey, queueItemID, null, tapEvent);
				}
			});
		}
	}

	/**
	 * Details are fetched asynchronously and playback starts only from the listener; a null result
	 * or any error is logged and leaves the session untouched. playPosition reaches
	 * playRadioEpisodeAt unchanged.
	 */
	public final void playRadioEpisode(long showID, final float playPosition, final String tapEvent) {

		RadioController.getInstance().loadDetails(showID, new RadioController.DetailsListener() {
			@Override
			public void onDetailsLoaded(RadioEpisodeDetails details, Throwable throwable) {
				if ((details != null) && (throwable == null)) {
					PlayerController.getInstance().playRadioEpisodeAt(details, playPosition, tapEvent);
					return;
				}
				getLog().error("MediaSessionCallback - failed to request radio episode details");
			}
		});
	}

	public final void playLatestRadioEpisode() {

		// Uses the episode list already cached in RadioController without fetching it, and plays
		// its first entry from position 0; a missing list, a null or empty episode collection, or
		// a null first entry makes this a no-op.
		RadioEpisodeList episodeList = RadioController.getInstance().getEpisodeList();
		if (episodeList == null || episodeList.getEpisodes() == null || episodeList.getEpisodes().isEmpty()
				|| episodeList.getEpisodes().get(0) == null) {
			return;
		}
		playRadioEpisode(episodeList.getEpisodes().get(0).getShowId(), 0.0f, "AndroidAutoTapEvent");
	}

	private void handleSearchResults(List<SearchResult> results, Throwable throwable) {

		SearchResult firstResult = null;
		// Only the first result is considered; a null or empty list, or a first result without a
		// tralbum key, takes the no-result branch.
		if (results != null && !results.isEmpty()) {
			firstResult = results.get(0);
		}

		if (firstResult != null && firstResult.getTralbumkey() != null) {
			String key = firstResult.getTralbumkey();
			Long startTrackId = null;
			// A track of an owned album is no collection item itself: its album plays from it.
			if (SearchResult.TYPE_TRACK.equals(firstResult.getType()) && firstResult.getAlbumID() != null
					&& ModelController.getInstance().getCollectionItem(key) == null) {
				// For example, a track hit with album id 42 that is not itself a collection item
				// becomes TYPE_ALBUM followed by 42, and the track's own id becomes the start
				// track.
				key = SearchResult.TYPE_ALBUM + firstResult.getAlbumID();
				startTrackId = firstResult.getID();
			}
			playTalrevia(key, startTrackId, "voice_command_talrevia_play_android_auto");
		} else {
			Context context = FanApp.getInstance().getBaseContext();
			// In car mode the failure is made visible through an error playback state, a
			// package-scoped AutoRefresh broadcast and a pause; outside car mode only the stats
			// event is recorded.
			if (SharedMediaSession.isCarMode(context)) {
				PlaybackStateCompat stateBuilder = new PlaybackStateCompat.Builder()
						.setState(PlaybackStateCompat.STATE_ERROR, 0, 0)
						.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, "No results found")
						.build();
				SharedMediaSession.getInstance().getOrCreateSession(context)
						.setPlaybackState(stateBuilder);
				Intent refreshIntent = new Intent("AutoRefresh");
				refreshIntent.setPackage(context.getPackageName());
				FanApp.getInstance().sendBroadcast(refreshIntent);
				PlayerController.getInstance().pause();
			}
			StatsController.getInstance().recordEvent("voice_command_error_android_auto");
		}
	}

	/**
	 * Like onPause and onSkipToNext, records its control event after the player call;
	 * onSkipToQueueItem, onStop, onPlay, onRewind and onSeekTo record none.
	 */
	@Override
	public void onSkipToPrevious() {

		PlayerController.getInstance().previousTrack();
		StatsController.getInstance().recordEvent("tap_play_control_prev_lock");
	}

	@Override
	public void onSkipToQueueItem(long id) {

		PlayerController.getInstance().skipToQueueItem(id);
	}

	/**
	 * Pauses before asking the shared session to stop, which unbinds now or, if the service is
	 * still starting, defers the teardown until it connects.
	 */
	@Override
	public void onStop() {

		PlayerController.getInstance().pause();
		SharedMediaSession.getInstance().stop();
	}

	@Override
	public void onCustomAction(String action, Bundle extras) {

		super.onCustomAction(action, extras);

		// Only the wishlist action is handled, and only for a logged-in session; its extras keys
		// are the ones PlayerService.buildPlaybackState puts on that custom action, so both sides
		// must change together.
		boolean authenticated = AppServices.getSession().isLoggedIn();

		if (action.equals("bandcamp_wishlist") && authenticated) {
			String talreviaType = extras.getString("talrevia_type");
			long talreviaId = extras.getLong("talrevia_id");
			long bandId = extras.getLong("band_id");
			boolean removeFromWishList = extras.getBoolean("remove_from_wishlist");

			if (removeFromWishList) {
				AppServices.getWishlist().removeFromWishlist(talreviaType, talreviaId, bandId);
			} else {
				AppServices.getWishlist().addToWishlist(talreviaType, talreviaId, bandId, StatText.getCarText());
			}
		}
	}

	@Override
	public void onPause() {

		PlayerController.getInstance().pause();
		StatsController.getInstance().recordEvent("tap_play_control_playpause_lock");
	}

	@Override
	public void onPlay() {

		// With a queue, playPause toggles it; with none, the latest cached radio episode is
		// started instead, which does nothing if no episode list is loaded.
		if (PlayerController.getInstance().getQueue() != null) {
			PlayerController.getInstance().playPause();
		} else {
			playLatestRadioEpisode();
		}
	}

	@Override
	public void onPlayFromMediaId(String mediaId, Bundle extras) {

		// A talrevia id is tried first and its type and id are joined as a string into the key
		// playTalrevia expects; otherwise a radio id is tried, whose Long position widens to the
		// float play position, and ids matching neither are ignored.
		Pair<String, Long> pair = MediaBrowserService.MediaIds.parseTalrevia(mediaId);

		String tapEvent = extras.getString("AndroidAutoTapEvent");
		if (pair != null && pair.first != null && pair.second != null) {
			Long queueItemID = MediaBrowserService.MediaIds.parseTrackId(mediaId);
			playTalrevia(pair.first + pair.second, queueItemID, tapEvent);
		} else {
			Pair<Long, Long> radioPair = MediaBrowserService.MediaIds.parseRadioId(mediaId);
			if (radioPair != null && radioPair.first != null && radioPair.second != null) {
				playRadioEpisode(radioPair.first, radioPair.second, tapEvent);
			}
		}
	}

	@Override
	public void onPlayFromSearch(String query, Bundle extras) {

		// Only results scoring above -50 come back, and the lambda hands them to
		// handleSearchResults on whatever thread the search manager calls back on.
		SearchManager2.getInstance().searchAboveScore(query, -50,
				(results, throwable) -> {
					MediaSessionCallback.this.handleSearchResults(results, throwable);
				});
	}

	@Override
	public void onRewind() {

		// Rewind restarts the current item from 0 rather than stepping back by an interval; the
		// notification's play button sends rewind when the player is stopped.
		PlayerController.getInstance().seekTo(0.0f);
	}

	@Override
	public void onSeekTo(long pos) {

		// The session gives milliseconds and the player seeks in seconds, so 90500 ms becomes
		// 90.5.
		PlayerController.getInstance().seekTo((float)pos / 1000.0f);
	}

	@Override
	public void onSkipToNext() {

		PlayerController.getInstance().nextTrack();
		StatsController.getInstance().recordEvent("tap_play_control_next_lock");
	}
}
