/*
 * Plays queue tracks on the device through a Media3 ExoPlayer, keeps its own PlayerState and
 * position in seconds, and reports changes to PlayerController. playTracks resets the player and
 * waits for the media session to connect. loadAndPlay then takes audio focus, builds a
 * PlaybackItem from the queue's start track and loads it with loadTrack. ExoPlayer callbacks go
 * through updateStateFromPlayer, which on a track end moves on via advanceOnTrackEnd according to
 * the controller's loop settings. A Timer posts progress ticks to the main-thread handler every
 * second. Playback errors on owned tracks are retried once, by purging the cache or by switching
 * to streaming-only.
 */
package app.player.cache;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.media3.common.PlaybackException;

import com.mivevex.androix.player.SharedMediaSession;
import com.mivevex.fanapp.player.Player;
import com.mivevex.fanapp.player.PlayerConstants.LoopState;
import com.mivevex.fanapp.player.PlayerConstants.PlaybackState;
import com.mivevex.fanapp.player.PlayerConstants.PlayerState;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import app.stats.StatsController;

import app.player.queue.TrackQueue;

import app.util.RateLimiter;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.C;

/**
 * The player takes care of music playback, execution of user commands, progress updates.
 */

public class LocalPlayer implements Player, androidx.media3.common.Player.Listener, AudioManager.OnAudioFocusChangeListener {

    public static final BCLog LOG = BCLog.playerLog;

    /**
     * The application context is held weakly, and several methods return early once it has been
     * cleared.
     */
    public final WeakReference<Context> contextRef;
    public final ExoPlayer player;
    /**
     * Timer ticks, seeks and track switches are posted here so they run on the main thread rather
     * than on the Timer's thread or inside a listener callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Throttle rapid track-skip requests.
    public final RateLimiter nextTrackThrottle = new RateLimiter(250);
    /**
     * Backward skips have their own limiter, so throttling one direction never blocks the other.
     */
    public final RateLimiter previousTrackThrottle = new RateLimiter(250);

    /**
     * Playback position in seconds. It is set by progress ticks, seeks and loads, and set back to
     * 0 on every stop.
     */
    public float position = 0;

    /**
     * The item last handed to loadTrack, compared by track ID with the controller's current track
     * in error and end checks.
     */
    public PlaybackItem currentTrack;

    public final AudioManager audioManager;

    /**
     * Instance-wide streaming-only flag, combined with the per-request option when building the
     * first item.
     */
    public boolean streamingOnly = false;

    /**
     * Set directly by commands such as pause and by updateStateFromPlayer from ExoPlayer
     * callbacks.
     */
    public PlayerState state = PlayerState.STOPPED;
    /**
     * Whether playback was active when focus was lost, so only interrupted playback resumes on
     * regain.
     */
    public boolean resumeOnFocusGain;
    /**
     * Null whenever the progress timer is not running.
     */
    public Timer progressTimer = null;

    public LocalPlayer(Context context) {
        Context appContext = context.getApplicationContext();
        contextRef = new WeakReference<>(appContext);
        // Buffer durations in milliseconds for the load control.
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // Buffers at least 30 s and at most 300 s of audio. Playback starts after 2.5 s are
        // buffered, and after 5 s following a rebuffer.
        loadControlBuilder.setBufferDurationsMs(30000, 300000, 2500, 5000);
        loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);
        DefaultLoadControl loadControl = loadControlBuilder.build();

        player = new ExoPlayer.Builder(appContext)
            .setLoadControl(loadControl)
            .build();
        // resetPlayer removes and re-adds this listener, so it stays registered exactly once.
        player.addListener(this);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // This leaves the state STOPPED with position 0, so the progress timer is not started yet.
        resetPlayer();
    }

    // Timer
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing once the context has been collected.
            if (contextRef.get() == null) {
                return;
            }
            // Position is refreshed only while playing. For example, 12345 ms becomes 12.345 s.
            if (state == PlayerState.PLAYING) {
                position = player.getCurrentPosition() / 1000.0f;
                PlayerController.getInstance().notifyStateChanged();
            }
        }
    };

    /**
     * Play the given queue with the given options.
     *
     * @param queue
     * @param options
     */
    @Override
    public void playTracks(final TrackQueue queue, final PlaybackState options) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // Clear player fully, but leave media session activation alone.
        resetPlayerAndStop(false);

        // The reset above still runs for a null queue, so passing null just stops playback.
        if (queue == null) {
            return;
        }

        // Loading is deferred until the shared media session reports it is connected.
        SharedMediaSession.getInstance().connect(() -> startLoadedPlayback(context, queue, options));
    }

    @Override
    public void stop() {
        resetPlayer();
    }

    @Override
    public void deactivate() {
        LOG.info("LocalPlayer - deactivating");
        resetPlayer();
        // applyStreamingSetting acts only when the controller's value differs from the stored
        // flag.
        applyStreamingSetting(PlayerController.getInstance().isStreamingOnly());
    }

    @Override
    public void backTrack() {
        // Requests arriving while the limiter reports throttled are silently dropped.
        if (!previousTrackThrottle.isThrottled()) {
            playPreviousTrack();
        }
    }

    @Override
    public void nextTrack() {
        if (!nextTrackThrottle.isThrottled()) {
            playNextTrack();
        }
    }

    @Override
    public void seek(float seconds) {
        if (currentTrack == null) {
            return;
        }
        // A seek to 0, as used by restartCurrentTrack, also tells the controller the track changed
        // before the seek runs.
        if (seconds == 0) {
            PlayerController.getInstance().onTrackChanged();
        }

        // seekToPosition pauses, seeks and then resumes, so a seek leaves playback running
        // whenever focus is granted.
        handler.post(() -> seekToPosition(seconds));
    }

    @Override
    public void activate() {
        LOG.info("LocalPlayer - activating");
        applyStreamingSetting(PlayerController.getInstance().isStreamingOnly());
    }

    @Override
    public TrackQueue backfillQueue() {return null;}
    @Override
    public void backfilledQueue() {}

    @Override
    public float getAvailableDuration() {
        long durationMs = player.getDuration();
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, and that maps to 0. For
        // example, 215500 ms becomes 215.5 s.
        return durationMs == C.TIME_UNSET ? 0 : durationMs / 1000.0f;
    }

    @Override
    public float getCurrentPosition() {
        return position;
    }

    public final TrackQueue getQueue() {
        return PlayerController.getInstance().getQueue();
    }

    @Override
    public PlayerType getPlayerType() {
        return PlayerType.LOCAL;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    @Override
    public boolean isBuffering() {
        return state == PlayerState.BUFFERING;
    }

    @Override
    public boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    @Override
    public boolean isPlaying() {
        // This is also true while playWhenReady is set but the player is still buffering or
        // seeking.
        return player.getPlayWhenReady() || state == PlayerState.PLAYING;
    }

    public boolean isSeeking() {
        return state == PlayerState.SEEKING;
    }

    @Override
    public boolean isStopped() {
        return state == PlayerState.STOPPED;
    }

    @Override
    public boolean isPlayingQueue(long queueId) {
        return currentTrack != null && currentTrack.getQueueId() == queueId;
    }

    @Override
    public void pause() {
        // The state is set at once; the later READY callback with playWhenReady false keeps it
        // PAUSED.
        state = PlayerState.PAUSED;
        player.setPlayWhenReady(false);
    }

    /**
     * Continue playing at current rate
     */
    @Override
    public void resume() {
        // Resuming waits for the media session to connect, then for audio focus to be granted.
        SharedMediaSession.getInstance().connect(this::playWhenReady);
    }

    @Override
    public void queueUpdated() {
        PlayerController.getInstance().onQueueChanged();
    }

    @Override
    public void setPlaybackRate(float speed) {
        // The rate is applied only to active playback. A stopped or paused player gets the
        // controller's rate again from playWhenReady.
        if (isPlaying() || isBuffering() || isSeeking()) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    /**
     * Left empty: looping is read from PlayerController when a track ends or is skipped.
     */
    @Override
    public void setLoop(LoopState mode) {
    }

    @Override
    public void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
        // Both ExoPlayer callbacks feed the same method, each supplying the other half of the
        // state from the player.
        updateStateFromPlayer(playWhenReady, player.getPlaybackState());
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        updateStateFromPlayer(player.getPlayWhenReady(), playbackState);
    }

    @Override
    public void onPlayerError(PlaybackException e) {
        // Check if the current player is the current playing track.
        TrackQueue queue = getQueue();
        // Errors are handled only when the failing item is still the controller's current track;
        // stale items are ignored.
        TrackInfo track = PlayerController.getInstance().getCurrentTrack();
        if (queue == null || track == null
            || currentTrack == null || track.getTrackID() != currentTrack.getTrackId()) {
            return;
        }
        LOG.error("LocalPlayer - error playing " + track.getTrackType() + " track (" + track.getTrackID() + "): " +
                  e.getErrorCodeName() + " - " + e.getMessage());
        StatsController.getInstance().recordEvent("play_error");
        // Offline failures are only recorded, with no retry.
        if (!Platform.getNetwork().isOnline()) {
            StatsController.getInstance().recordEvent("play_retry_unable");
            LOG.warn("LocalPlayer - unable to retry playing the current track, currently disconnected");
            return;
        }
        // Local player only handle owned tracks.
        if (track.isOwned()) {
            // Only owned tracks are retried; other track types just log and record the error.
            AudioCache cache = AudioCache.getInstance();
            if (currentTrack.isCached()) {
                if (!currentTrack.isStreamingOnly()) {
                    LOG.info("LocalPlayer - cached track failed to play, purging track and retrying play");

                    cache.clearTrack(track.getTrackID());
                    retryPlayback(queue, false);
                    // Download the purged track again if playback had progressed.
                    if (position > 0) {
                        // The download is requested only when playback had already moved past 0
                        // seconds.
                        cache.downloadImmediately(track.getTrackID());
                    }
                } else {
                    LOG.info("LocalPlayer - retrying a cached track failed, trying streaming-only");
                    // Since we already failed, just try streaming this one thing.
                    retryPlayback(queue, true);
                }
            } else if (currentTrack.isStreamingOnly()) {
                // Returning here skips the retry statistic below, because no retry happens.
                LOG.info("LocalPlayer - retrying stream of owned track failed, bailing");
                return;
            } else {
                // Retry a failed stream once, streaming-only.
                LOG.info("LocalPlayer - streaming track failed, retrying");
                retryPlayback(queue, true);
            }
            // Recorded for each of the three retry paths above.
            StatsController.getInstance().recordEvent("play_retry_owned");
        }
    }

    // AudioManager.OnAudioFocusChangeListener methods

    @Override
    public void onAudioFocusChange(int i) {
        switch (i) {
            case AudioManager.AUDIOFOCUS_GAIN:
                onFocusGained();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent and plain transient losses both pause; only a duckable loss keeps
                // playing, at lower volume.
                onFocusLost(true, false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                onFocusLost(false, false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                onFocusLost(false, true);
                break;
        }
    }

    public void onFocusGained() {
        LOG.debug("LocalPlayer - gained audio focus");
        player.setVolume(1.0f);
        // Resume happens only if playback was active at the moment focus was lost.
        if (!isPlaying() && resumeOnFocusGain) {
            resume();
        }
        // Cleared so that a later, unrelated focus gain does not resume playback.
        resumeOnFocusGain = false;
    }

    public void onFocusLost(boolean force, boolean canDuck) {
        LOG.debug("LocalPlayer - lost audio focus");
        // Read before pausing, because pause clears playWhenReady and isPlaying would then be
        // false.
        resumeOnFocusGain = isPlaying();
        if (force) {
            pause();
        } else if (canDuck) {
            // Ducking lowers volume to 20%; onFocusGained restores it to full.
            player.setVolume(0.2f);
        } else {
            pause();
        }
    }

    private void startLoadedPlayback(Context context, TrackQueue queue, PlaybackState options) {
        loadAndPlay(context, queue, options);
    }

    public void playQueue(TrackQueue queue) {
        PlayerController controller = PlayerController.getInstance();
        // Plays the queue from 0 seconds with the controller's current rate and loop state,
        // starting playback immediately.
        playTracks(queue, new PlaybackState(0, controller.getPlaybackRate(),
                                          controller.getLoopState(), true));
    }

    private void playWhenReady() {
        // Without focus the call is dropped and no failure is reported.
        if (!requestAudioFocus()) {
            return;
        }
        // Reapply the controller's playback rate before playing.
        player.setPlaybackParameters(new PlaybackParameters(PlayerController.getInstance().getPlaybackRate()));
        player.setPlayWhenReady(true);
    }

    private void seekToPosition(float seconds) {
        // Position is set before the seek so progress readers already see the target.
        pause();
        position = seconds;
        // Seconds are converted to milliseconds with the fraction kept: 12.7 seeks to 12700 ms.
        player.seekTo((long) (seconds * DateUtils.SECOND_IN_MILLIS));
        resume();
    }

    /**
     * Load the given item and start playing it.
     */
    private void prepareAndPlay(PlaybackItem currentItem) {
        // Unlike loadAndPlay, this leaves state and position untouched.
        loadTrack(currentItem);
        player.setPlayWhenReady(true);
    }

    public final boolean requestAudioFocus() {
        int result;
        // API 26 and later needs an AudioFocusRequest; older versions use the stream-based call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Any result other than GRANTED is reported as failure.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public final void resetPlayer() {
        // A full reset also stops the shared media session.
        resetPlayerAndStop(true);
    }

    public final void resetPlayerAndStop(boolean abandonSession) {
        // The listener and timer are detached before the player is stopped and cleared, then
        // reattached afterwards.
        cancelAndDetach();
        stopPlayer(abandonSession);
        // After stopPlayer the state is STOPPED, so this does not start a timer; loadAndPlay
        // restarts it later.
        attachListenersAndReset();
    }

    public final void cancelAndDetach() {
        stopProgressTimer();
        player.removeListener(this);
    }

    public final void attachListenersAndReset() {
        startProgressTimer();
        player.addListener(this);
    }

    public final void stopPlayer(boolean stopSession) {
        audioManager.abandonAudioFocus(this);
        player.stop();
        player.clearMediaItems();

        // Regardless of previous state, fully reset state.
        state = PlayerState.STOPPED;
        position = 0;
        // The queue is read from the controller, so cached tracks are released for whichever queue
        // it holds at this moment.
        TrackQueue trackQueue = getQueue();
        // Cached tracks are released on stop only for owned-talrevia queues.
        if (trackQueue != null && trackQueue.isOwnedTalrevia()) {
            // Release the cached audio held for the owned talrevia queue.
            AudioCache.getInstance().releaseTracks(trackQueue.getTrackIds());
        }
        if (stopSession) {
            SharedMediaSession.getInstance().stop();
        }
        // The controller is told about a track change on every stop, including resets done before
        // a new queue loads.
        PlayerController.getInstance().onTrackChanged();
    }

    /**
     * A new timer is created only if the state is not STOPPED.
     */
    public final void refreshProgressTimer() {
        stopProgressTimer();
        startProgressTimer();
    }

    private void playPreviousTrack() {
        LOG.info("LocalPlayer - previous track");
        TrackQueue queue = getQueue();
        if (queue != null) {
            // A successful reverse advance ends playback and rewinds the queue. Otherwise, if
            // handlePrevious returns true, the current track restarts. If both return false,
            // nothing happens.
            if (queue.advance(TrackQueue.Direction.REVERSE)) {
                queue.reset();
                resetPlayer();
            } else if (queue.handlePrevious()) {
                restartCurrentTrack();
            }
        } else {
            restartCurrentTrack();
        }
    }

    private void playNextTrack() {
        LOG.info("LocalPlayer - next track");
        TrackQueue queue = getQueue();
        // advanceToNextTrack reads the queue again and returns while it is still null.
        if (queue == null) {
            advanceToNextTrack();
            return;
        }
        // Queue looping is checked before track looping, so it wins when both are set.
        if (PlayerController.getInstance().isLoopingQueue()) {
            queue.reset();
            playQueue(queue);
        } else if (PlayerController.getInstance().isLoopingTrack()) {
            restartCurrentTrack();
        } else if (queue.isAtEnd() || queue.next()) {
            LOG.verbose("LocalPlayer - queue ended playback on next-track tap");
            queue.reset();
            resetPlayer();
        } else if (queue.seekNextChapter()) {
            advanceToNextTrack();
        }
    }

    /**
     * Start playing the queue with the given options.
     */
    public final void loadAndPlay(Context context, TrackQueue queue, PlaybackState options) {
        // Without focus nothing loads and no failure is reported.
        if (!requestAudioFocus()) {
            return;
        }
        PlaybackItem currentPlayItem = createPlaybackItem(context, queue, options);
        if (currentPlayItem != null) {
            position = options.getPosition();

            // Show buffering until the player reports its state when playback should start.
            if (options.shouldPlay()) {
                // BUFFERING stays until ExoPlayer reports READY and updateStateFromPlayer sets
                // PLAYING.
                state = PlayerState.BUFFERING;
            } else {
                state = PlayerState.PAUSED;
            }

            queue.initCurrentIndex();
            loadTrack(currentPlayItem);
            PlayerController.getInstance().onTrackChanged();
            // Only a positive position triggers a seek. For example, 42.5 s seeks to 42500 ms.
            if (options.getPosition() > 0) {
                long positionMs = (long) (options.getPosition() * DateUtils.SECOND_IN_MILLIS);
                player.seekTo(positionMs);
            }
            // At this point only the BUFFERING case applies the rate. A paused start gets it later
            // from playWhenReady.
            setPlaybackRate(options.getPlaybackRate());
            player.setPlayWhenReady(options.shouldPlay());
        } else {
            // Player was unable to construct anything to actually play, so bail.
            PlayerController.getInstance().notifyPlaybackFailed();
            state = PlayerState.STOPPED;
        }
        // The controller hears about the queue on both success and failure.
        PlayerController.getInstance().onQueueChanged();
        // The reset in playTracks left the timer stopped, so it is restarted shortly afterwards.
        // On failure the state is STOPPED and no timer starts.
        this.handler.postDelayed(this::refreshProgressTimer, 500);
    }

    public final void startProgressTimer() {
        if (state == PlayerState.STOPPED) {
            return;
        }
        if (progressTimer == null) {
            progressTimer = new Timer();
            // First tick after 1 s, then every 1 s, posted from the Timer thread to the main
            // handler.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // periodic callback
                    handler.post(progressRunnable);
                }
            }, DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS);
        }
    }

    public final void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public final PlaybackItem createPlaybackItem(Context context, TrackQueue queue, PlaybackState options) {
        // A queue with no start track yields null, which loadAndPlay reports as a playback
        // failure.
        TrackInfo startTrack = queue.getStartTrack();
        if (startTrack == null) {
            return null;
        }

        // Either the request option or the instance flag forces streaming.
        boolean streamOnly = options.isStreamingOnly() || streamingOnly;
        boolean retry = options.isRetry();
        return PlaybackItem.createWithOptions(context, queue.getQueueId(), startTrack, options.getPosition(), streamOnly, retry);
    }

    public final PlaybackItem createQueuedItem(Context context, TrackQueue queue) {
        TrackInfo nextTrack = queue.getNextTrack();
        if (nextTrack == null) {
            return null;
        }
        // Queued items always start at 0 seconds and use only the instance streaming flag.
        return PlaybackItem.create(context, queue.getQueueId(), nextTrack, 0, streamingOnly);
    }

    public final void advanceOnTrackEnd() {
        TrackQueue queue = getQueue();
        if (queue == null) {
            return;
        }
        // Checked in order: queue loop, track loop, then next() returning true or the end of the
        // queue stops the player, and otherwise the next item loads.
        if (PlayerController.getInstance().isLoopingQueue()) {
            queue.reset();
            playQueue(queue);
        } else if (PlayerController.getInstance().isLoopingTrack()) {
            restartCurrentTrack();
        } else if (queue.next()) {
            LOG.info("LocalPlayer - queue killed unowned playback");
            queue.reset();
            resetPlayer();
        } else if (queue.isAtEnd()) {
            LOG.info("LocalPlayer - queue naturally ended");
            queue.reset();
            resetPlayer();
        } else {
            advanceToNextTrack();
        }
    }

    public final void advanceToNextTrack() {
        LOG.verbose("LocalPlayer - Advancing player to next track");
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final TrackQueue queue = getQueue();
        if (queue == null) {
            return;
        }
        final PlaybackItem nextItem = createQueuedItem(context, queue);
        if (nextItem == null) {
            LOG.info("LocalPlayer - unable to advance track, at the end of the queue!");
            return;
        }
        // The finished track's cache hold is released, unless the next item is the same track.
        if (currentTrack != null && currentTrack.isCached() && currentTrack.getTrackId() != nextItem.getTrackId()) {
            AudioCache.getInstance().releaseTrack(currentTrack.getTrackId());
        }
        // Posted so the switch happens after the current listener callback returns.
        handler.post(() -> startNextTrack(queue, nextItem));
    }

    private void startNextTrack(TrackQueue queue, PlaybackItem nextItem) {
        position = 0;
        // A SEEKING state is turned into PLAYING, while other states are left for the player
        // callbacks to update.
        if (state == PlayerState.SEEKING) {
            state = PlayerState.PLAYING;
        }
        refreshProgressTimer();
        // The queue is pointed at the new item before the controller is notified, so listeners see
        // the new track.
        queue.setCurrentItem(nextItem.getQueueItemId(), nextItem.getTrackId());
        PlayerController.getInstance().onTrackChanged();
        loadTrack(nextItem);
        player.setPlayWhenReady(true);
    }

    public final void loadTrack(PlaybackItem item) {
        // currentTrack changes before the media loads, so error and end checks compare against the
        // new item.
        currentTrack = item;
        androidx.media3.common.AudioAttributes attributes = new androidx.media3.common.AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build();
        // Passing false keeps ExoPlayer from handling focus itself; focus comes from
        // requestAudioFocus.
        player.setAudioAttributes(attributes, false);
        player.setMediaItem(item.getMediaItem());
        player.prepare();
    }

    public final void retryPlayback(TrackQueue queue, boolean useStreaming) {
        // Prefer the current index, falling back to the start index.
        int currentIndex;
        // getCurrentIndex may be null, for example before any item has played, and then the start
        // index is used.
        if (queue.getCurrentIndex() != null) {
            currentIndex = queue.getCurrentIndex();
        } else {
            currentIndex = queue.getStartIndex();
        }
        LOG.info("LocalPlayer - retrying play of track " + currentIndex + " : " + position);

        // Update the start index to the index we were/want to play before.
        queue.resetStartIndex(currentIndex);
        // The options reuse the current position, controller rate and loop state, start playback,
        // set the given streaming flag and mark the request as a retry. playTracks then resets the
        // player and replays from that point.
        PlayerController controller = PlayerController.getInstance();
        PlaybackState options = new PlaybackState(position,
                                              controller.getPlaybackRate(),
                                              controller.getLoopState(),
                                              true, useStreaming, true);
        playTracks(queue, options);
    }

    public void applyStreamingSetting(boolean streamOnly) {
        // Nothing is rebuilt unless the flag actually changes.
        if (streamingOnly != streamOnly) {
            setStreamingAndRefresh(streamOnly);
        }
    }

    public final void setStreamingAndRefresh(boolean streamingOnly) {
        this.streamingOnly = streamingOnly;
        refreshOwnedTrack();
    }

    /**
     * Rebuilds the current track if it is owned, so a changed streaming setting takes effect.
     */
    public final void refreshOwnedTrack() {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final TrackQueue queue = getQueue();
        // Skipped while casting, since local playback is not in use then.
        if (PlayerController.getInstance().isCasting() || queue == null) {
            return;
        }
        // The track is looked up at the current position, so a chapter inside a queue maps to its
        // own track.
        TrackInfo track = queue.getCurrentChapterTrack(position);
        if (track == null || !track.isOwned()) {
            return;
        }
        final PlaybackItem item = PlaybackItem.create(context, queue.getQueueId(), track,
                                                      position, streamingOnly);
        boolean hasCurrentTrack = currentTrack != null;
        // The item is reloaded only if the old and new items are not both cached, and their stream
        // URLs differ or nothing is loaded yet. For example, turning streaming-only on for a
        // cached track gives an uncached item with a new URL, so it reloads.
        if (item != null && (!hasCurrentTrack || !item.isCached() || !currentTrack.isCached()) && (!hasCurrentTrack || !Objects.equals(item.getStreamUrl(), currentTrack.getStreamUrl()))) {
            handler.post(() -> prepareAndPlay(item));
        }
    }

    // Player listener updates.

    public final void updateStateFromPlayer(final boolean playWhenReady,
                                            final int playbackState) {
        switch (playbackState) {
            // Any ENDED report is treated as the end of the current track and moves the queue on.
            case androidx.media3.common.Player.STATE_ENDED:
                // Assume this is for switching tracks.
                advanceOnTrackEnd();
                break;
            case androidx.media3.common.Player.STATE_READY:
                // READY is the only callback that sets PLAYING or PAUSED, and it follows
                // playWhenReady.
                state = playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED;
                // Post an event to the player controller listener whenever the player changes state.
                PlayerController.getInstance().notifyStateChanged();
                break;
            case androidx.media3.common.Player.STATE_BUFFERING:
                // Buffering once the position has reached the track's duration moves on rather
                // than showing a spinner.
                if (isAtTrackEnd()) {
                    advanceOnTrackEnd();
                } else {
                    state = PlayerState.BUFFERING;
                    PlayerController.getInstance().notifyStateChanged();
                }
                break;
            case androidx.media3.common.Player.STATE_IDLE:
                // IDLE, as after stop or an error, is reported as STOPPED.
                state = PlayerState.STOPPED;
                PlayerController.getInstance().notifyStateChanged();
                break;
        }
    }

    public final boolean isAtTrackEnd() {
        TrackInfo track = PlayerController.getInstance().getCurrentTrack();
        // Buffering at the end of the current track is treated as the track ending.
        return track != null &&
               currentTrack != null &&
               track.getTrackID() == currentTrack.getTrackId() &&
               position >= track.getDuration();
    }

    public final void restartCurrentTrack() {
        LOG.info("LocalPlayer - restarting current track");
        // seek(0) notifies the controller, then pauses, seeks to the start and resumes.
        seek(0);
    }
}
