package com.mivevex.androix.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.collection.data.CollectionItem;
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

import q0.c_2;

/**
 * Maps session transport and search callbacks onto PlayerController, RadioController and the
 * wishlist.
 */
public class MediaSessionCallback extends MediaSessionCompat.Callback {

	public static final BCLog log = BCLog.playerLog;

	public static BCLog getLog() {

		return log;
	}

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
					// Plays even when the refresh failed, using whatever BandCache already holds.
					PlayerController.getInstance().playCollectionTrack(talreviaKey, queueItemID, null, tapEvent);
				}
			});
		}
	}

	public final void playRadioEpisode(long showID, final float playPosition, final String tapEvent) {

		RadioController.getInstance().requestEpisodeDetails(showID, new RadioController.EpisodeDetailsCallback() {
			@Override
			public void onEpisodeDetails(RadioEpisodeDetails details, Throwable throwable) {
				if ((details != null) && (throwable == null)) {
					PlayerController.getInstance().playRadioEpisodeAt(details, playPosition, tapEvent);
					return;
				}
				getLog().error("MediaSessionCallback - failed to request radio episode details");
			}
		});
	}

	/**
	 * Starts the first episode of the already-loaded list at position 0. It does nothing when the
	 * list is absent, empty, or its first entry is null.
	 */
	public final void playLatestRadioEpisode() {

		RadioEpisodeList episodeList = RadioController.getInstance().getEpisodeList();
		if (episodeList == null || episodeList.getEpisodes() == null || episodeList.getEpisodes().isEmpty()
				|| episodeList.getEpisodes().get(0) == null) {
			return;
		}
		playRadioEpisode(episodeList.getEpisodes().get(0).getShowId(), 0.0f, "AndroidAutoTapEvent");
	}

	/**
	 * Only the first result is used and the error is ignored. With no playable hit in car mode, an
	 * error state is published, a package-restricted "AutoRefresh" broadcast is sent, and playback
	 * pauses.
	 */
	private void handleSearchResults(List<SearchResult> results, Throwable throwable) {

		SearchResult firstResult = null;
		if (results != null && !results.isEmpty()) {
			firstResult = results.get(0);
		}

		if (firstResult != null && firstResult.getTralbumkey() != null) {
			playTalrevia(firstResult.getTralbumkey(), null, "voice_command_talrevia_play_android_auto");
		} else {
			Context context = FanApp.getInstance().getBaseContext();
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
				PlayerController.getInstance().pause2();
			}
			StatsController.getInstance().recordEvent("voice_command_error_android_auto");
		}
	}

	@Override
	public void A() {

		PlayerController.getInstance().previousTrack();
		StatsController.getInstance().recordEvent("tap_play_control_prev_lock");
	}

	@Override
	public void B(long id) {

		PlayerController.getInstance().jumpToTrack(id);
	}

	@Override
	public void C() {

		PlayerController.getInstance().pause2();
		SharedMediaSession.getInstance().stop();
	}

	@Override
	public void e(String action, Bundle extras) {

		super.e(action, extras);

		boolean authenticated = AppServices.getSession().isLoggedIn();

		// Requires login. The extras keys match those set in PlayerService.buildPlaybackState.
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
	public void h() {

		PlayerController.getInstance().pause2();
		StatsController.getInstance().recordEvent("tap_play_control_playpause_lock");
	}

	@Override
	public void i() {

		// With no queue, the latest radio episode is played instead.
		if (PlayerController.getInstance().getQueue() != null) {
			PlayerController.getInstance().togglePlayPause();
		} else {
			playLatestRadioEpisode();
		}
	}

	@Override
	public void j(String mediaId, Bundle extras) {

		c_2<String, Long> pair = MediaBrowserService.MediaIds.parseTalrevia(mediaId);

		// The tap event is null when the extras carry no such key.
		String tapEvent = extras.getString("AndroidAutoTapEvent");
		if (pair != null && pair.a != null && pair.b != null) {
			Long queueItemID = MediaBrowserService.MediaIds.parseTrackId(mediaId);
			// The key is the string part followed by the decimal id.
			playTalrevia(pair.a + pair.b, queueItemID, tapEvent);
		} else {
			c_2<Long, Long> radioPair = MediaBrowserService.MediaIds.parseRadioId(mediaId);
			if (radioPair != null && radioPair.a != null && radioPair.b != null) {
				// The second radio value is the start position, converted from Long to float.
				playRadioEpisode(radioPair.a, radioPair.b, tapEvent);
			}
		}
	}

	@Override
	public void k(String query, Bundle extras) {

		SearchManager2.getInstance().searchAboveScore(query, -50,
				(results, throwable) -> {
					MediaSessionCallback.this.handleSearchResults(results, throwable);
				});
	}

	@Override
	public void r() {

		PlayerController.getInstance().seekTo(0.0f);
	}

	@Override
	public void s(long pos) {

		// The position arrives in milliseconds: 90500 becomes 90.5 seconds.
		PlayerController.getInstance().seekTo((float)pos / 1000.0f);
	}

	@Override
	public void z() {

		PlayerController.getInstance().nextTrack2();
		StatsController.getInstance().recordEvent("tap_play_control_next_lock");
	}
}
