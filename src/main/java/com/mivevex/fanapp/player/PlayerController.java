/*
 * Coordinates audio playback for the app. Its entry points turn playlists, collection items, feed
 * stories, fan collections, radio episodes and unowned talrevia data into TrackInfo lists through
 * PlayerConstants, wrap them in a TrackQueue and hand that queue to the current Player. One shared
 * instance holds the live queue, a reference queue kept while shuffle is on, the loop state, the
 * playback rate and the local and cast players. It switches between those players and carries the
 * position and rate across. Queue and track changes go out through PlayerEvents and are written as
 * JSON to a cache file on a single-thread executor. initialize must run first: it loads that file
 * and then activates the player that matches playerType; until then currentPlayer is a NullPlayer
 * whose null player type turns persistence and player switching into no-ops.
 */
package com.mivevex.fanapp.player;

import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants.LoopState;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import app.player.queue.BandTrackQueue;
import app.player.queue.CastTrackQueue;
import app.player.queue.SourceTrackQueue;
import app.player.queue.SourceTrackQueue.QueueSource;
import app.player.queue.TrackQueue;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import app.stats.StatsController;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import app.collection.CollectionKeys;
import com.mivevex.fanapp.model.ContextResume;
import com.mivevex.shared.data.Pair;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PlayerController {
    public static final BCLog log = BCLog.playerLog;

    /**
     * Returns the instance built in the static initializer, so every caller shares the same queue
     * and player state.
     */
    public static PlayerController getInstance() {
        return INSTANCE;
    }

    /**
     * Starts at time 0 and rate 1. The null tracking reason makes startQueue pick an analytics
     * event from the track type.
     */
    public void playPlaylistFromStart(final String itemKey, final Long trackId, final TrackMetadata trackMetadata,
                                      final String trackingReason) {
        playPlaylist(itemKey, trackId, 0f, 1f, trackMetadata, trackingReason);
    }

    /**
     * Looks the playlist up through the model and does nothing when the key is unknown.
     * PlayerConstants returns the tracks plus a start index chosen from trackId. playTracks then
     * drops any shuffle and loop state before starting the new queue at chapterTime and rate.
     */
    public void playPlaylist(final String itemKey, final Long trackId, final float chapterTime, final float rate,
                             final TrackMetadata trackMetadata, final String trackingReason) {
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(itemKey, true);
        if (playlist == null) {
            return;
        }

        final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                PlayerConstants.playlistTracksWithIndex(playlist, trackId, trackMetadata);
        playTracks(tracksAndIndex.first, tracksAndIndex.second, chapterTime, rate, trackingReason);
    }

    public void playCollectionItemFromStart(final String itemKey, final Long trackId,
                                            final TrackMetadata trackMetadata) {
        // Goes through playItem, which looks the key up as a playlist rather than as a collection
        // item.
        playItem(itemKey, trackId, 0f, 1f, trackMetadata);
    }

    public void playItem(final String itemKey, final Long trackId, final float chapterTime, final float rate,
                         final TrackMetadata trackMetadata) {
        // Passes a null tracking reason, so the analytics event comes from the track type.
        playPlaylist(itemKey, trackId, chapterTime, rate, trackMetadata, null);
    }

    /**
     * Restarts the existing queue from its start track, at the current chapter's timecode for
     * radio shows and at the controller's stored rate. Does nothing when no queue is loaded.
     */
    public void resumeQueue() {
        if (queue != null) {
            startQueue(queue, getChapterStartTime(), getPlaybackRate(), null);
        }
    }

    /**
     * Only radio tracks carry chapters here. For a radio track with a chapter index this returns
     * that chapter's timecode; for example, a chapter starting at 600 seconds gives 600f. Every
     * other case, including no queue or no chapter index, gives 0.
     */
    public float getChapterStartTime() {
        if (queue != null) {
            final TrackInfo track = queue.getCurrentOrStartTrack();
            if (track != null && track.isRadio()) {
                final Integer chapterIndex = queue.getChapterIndex();
                if (chapterIndex != null) {
                    return track.getChapterTrackInfo(chapterIndex).getChapterMetadata().getTimecode();
                }
            }
        }

        return 0f;
    }

    public void playQueueItem(final Long startQueueItemID, final Long trackId, final TrackMetadata trackMetadata) {
        // Builds the key by prefixing "q" to the queue item ID, so an ID of 42 is looked up as
        // "q42".
        playItem("q" + startQueueItemID, trackId, 0f, 1f, trackMetadata);
    }

    public void playUnownedTalrevia(final UnownedTalreviaDetails talrevia, final Long startId, final ImageId imageId,
                                   final TrackMetadata trackMetadata, final String feedTrackingValue) {
        // Plays from the start index PlayerConstants picks for startId, at time 0 and rate 1,
        // after clearing shuffle and loop.
        final Pair<List<TrackInfo>, Integer> trackData =
                PlayerConstants.unownedTalreviaTracks(talrevia, startId, imageId, trackMetadata, feedTrackingValue);
        playTrackList(trackData.first, trackData.second, null);
    }

    public void playRadioEpisodeAt(final RadioEpisodeDetails radioEpisode, final float chapterTime,
                                   final String trackingReason) {
        // The episode is played as a one-track queue, so chapterTime seeks inside that single
        // show.
        final List<TrackInfo> tracks = new ArrayList<>(1);
        tracks.add(radioEpisode.toTrackInfo());

        playTracksAt(tracks, 0, chapterTime, trackingReason);
    }

    public void playRadioEpisode(final RadioEpisodeDetails radioEpisode, final float chapterTime) {
        playRadioEpisodeAt(radioEpisode, chapterTime, null);
    }

    /**
     * Extends a feed queue only. The last track must be a feed track with metadata from the same
     * tab; otherwise the stories are dropped. Only the track list from feedTracks is used, and its
     * index is ignored.
     */
    public void appendFeed(final FeedController.FeedTab newTab, final List<FeedStory> stories) {
        if (queue == null) {
            return;
        }

        final TrackInfo track = queue.getLastTrack();
        if (track != null && track.isFeed() && track.getMetadata() != null) {
            if (!track.getFeedMetadata().getFeedTab().equals(newTab)) {
                return;
            }

            final List<TrackInfo> tracks = PlayerConstants.feedTracks(newTab, stories, null).first;
            log.info("PlayerController - appending (" + tracks.size() + ") tracks from " + newTab + " tab");
            enqueueTracks(tracks);
        }
    }

    /**
     * Follows the same rule as appendFeed for fan-profile queues: items are appended only when the
     * queue's last track came from this same fan-profile tab.
     */
    public void appendFanCollection(final long fanID, final FanController.FanProfileTab newTab,
                                    final List<FanCollectionItem> newItems,
                                    final Map<String, UnownedTalreviaTrack> unownedTrackData,
                                    final String morePagerToken) {
        if (queue == null) {
            return;
        }

        final TrackInfo track = queue.getLastTrack();
        if (track != null && track.isFanProfile() && track.getMetadata() != null) {
            if (!track.getFanProfileMetadata().getFanProfileTab().equals(newTab)) {
                return;
            }

            final List<TrackInfo> tracks = PlayerConstants
                    .fanCollectionTracks(fanID, newTab, newItems, unownedTrackData, null, morePagerToken).first;
            log.info("PlayerController - appending (" + unownedTrackData.size() + ") tracks from fan (" + fanID
                    + ") " + newTab + " tab");
            enqueueTracks(tracks);
        }
    }

    /**
     * Starts a fresh, unshuffled queue of feed stories at the index that feedTracks derives from
     * lastId.
     */
    public void playFeed(final FeedController.FeedTab newTab, final List<FeedStory> stories, final String lastId) {
        final Pair<List<TrackInfo>, Integer> tracksAndIndex = PlayerConstants.feedTracks(newTab, stories, lastId);

        playTrackList(tracksAndIndex.first, tracksAndIndex.second, null);
    }

    /**
     * Pins the start index to the current track when there is one, so a player taking over the
     * queue begins where the old one was. playbackState carries the position, rate and loop state
     * to apply.
     */
    public final void playQueue(final TrackQueue queue, final PlayerConstants.PlaybackState playbackState) {
        queue.resetStartIndex(queue.getCurrentIndex() != null ? queue.getCurrentIndex() : queue.getStartIndex());

        currentPlayer.playTracks(queue, playbackState);
    }

    /**
     * Re-applies the rate first, because the new track may differ in whether it is spoken word. It
     * then notifies listeners and saves state.
     */
    public void onTrackChanged() {
        applyPlaybackRate();
        log.info("PlayerController - notify track changed");
        PlayerEvents.getInstance().notifyTrackChanged();
        persistState();
    }

    /**
     * A null queue means playback was cleared, so the saved state file is deleted instead of
     * rewritten.
     */
    public void onQueueChanged() {
        applyPlaybackRate();
        log.info("PlayerController - notify queue changed");
        PlayerEvents.getInstance().notifyQueueChanged();
        if (queue == null) {
            deleteCacheFile();
        } else {
            persistState();
        }
    }

    /**
     * True only when the live queue is a CastTrackQueue. persistState skips saving in that case.
     */
    public final boolean isShuffledQueue() {
        return queue instanceof CastTrackQueue;
    }

    public PlayerConstants.LoopState getLoopState() {
        return loopState;
    }

    /**
     * Called when startQueue finds an unowned track whose download status is medium or high.
     */
    public interface PlayLimitCallback {
        void onPlayLimitReached(TrackInfo track);
    }

    public static final PlayerController INSTANCE;

    /**
     * Single thread, so state writes and cache-file deletes run one at a time, in the order they
     * were submitted.
     */
    public final ScheduledExecutorService persistenceExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The queue that is playing, or null when nothing is loaded.
     */
    public TrackQueue queue;
    /**
     * The queue to return to when shuffle is turned off. startQueue clears it whenever shuffle is
     * off.
     */
    public TrackQueue originalQueue;
    /**
     * Starts as a NullPlayer so calls made before initialize have something to act on.
     * switchPlayer replaces it with localPlayer or castPlayer.
     */
    public Player currentPlayer = new NullPlayer();

    public Player localPlayer;
    public Player castPlayer;
    /**
     * The player type to activate in initialize. setPlayerType writes it directly only while no
     * real player is set.
     */
    public Player.PlayerType playerType = Player.PlayerType.LOCAL;
    public boolean shuffleEnabled = false;
    public LoopState loopState = LoopState.OFF;
    /**
     * Held weakly, so the controller does not keep the callback's owner alive. notifyPlayLimit
     * checks whether it has been collected.
     */
    public WeakReference<PlayLimitCallback> playLimitCallback;

    /**
     * The rate last applied. startQueue sets it to the requested speed; applyPlaybackRate and
     * cyclePlaybackRate replace it with an entry from PLAYBACK_RATES.
     */
    public float playbackRate = 1f;
    /**
     * Set only by enqueueTracks when it has to create and start a queue. Read by hasStartedQueue.
     */
    public boolean queueStarted = false;

    static {
        INSTANCE = new PlayerController();
    }

    /**
     * Flips the flag. With a queue loaded it shuffles or unshuffles that queue at once and records
     * a stats event; with no queue, only the flag changes. Returns the new setting.
     */
    public boolean toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;

        if (queue != null) {
            if (shuffleEnabled) {
                replaceQueue(queue.shuffledCopy());
                StatsController.getInstance().recordEvent("shuffle_enabled");
            } else {
                restoreOriginalQueue();
                StatsController.getInstance().recordEvent("shuffle_disabled");
            }
        }
        return shuffleEnabled;
    }

    /**
     * Swaps in newQueue but keeps the first queue it replaced as originalQueue, so repeated
     * reshuffles still restore to the queue from before the first shuffle. The old queue is reset
     * and the player is told on the dispatcher. Callers reach this only with a queue loaded, which
     * oldQueue.reset() relies on.
     */
    public final void replaceQueue(final TrackQueue newQueue) {
        final TrackQueue oldQueue = queue;

        if (originalQueue == null) {
            originalQueue = oldQueue;
        }

        queue = newQueue;

        oldQueue.reset();
        notifyQueueUpdated();
    }

    /**
     * Returns to the unshuffled queue and seeks it to the queue item ID that was playing, so the
     * same item stays current. Nothing happens unless both queues exist.
     */
    public final void restoreOriginalQueue() {
        if (queue != null && originalQueue != null) {
            final TrackInfo track = queue.getCurrentTrack();
            final Long trackId = track == null ? null : track.getQueueItemID();
            final TrackQueue oldQueue = queue;

            queue = originalQueue;
            originalQueue = null;

            oldQueue.reset();
            queue.seekToQueueItem(trackId);

            notifyQueueUpdated();
        }
    }

    /**
     * Builds the source's full queue as the reference and starts a shuffled copy of it.
     * shuffleEnabled is set before startQueue so that startQueue keeps originalQueue instead of
     * clearing it.
     */
    public void shuffleCollection(final QueueSource source) {
        log.info("PlayerController - shuffle collection");
        resetLoopState();
        final TrackQueue shuffledQueue;
        shuffleEnabled = true;
        final TrackQueue refQueue = new SourceTrackQueue(source);
        shuffledQueue = refQueue.shuffledCopy();
        originalQueue = refQueue;

        startQueue(shuffledQueue, 0f, 1f, null);
    }

    /**
     * Same pattern as shuffleCollection, applied to one artist's tracks.
     */
    public void shuffleArtist(final long artistId) {
        log.info("PlayerController - shuffle artist " + artistId);
        resetLoopState();
        shuffleEnabled = true;
        final TrackQueue refQueue = new BandTrackQueue(artistId);
        final TrackQueue shuffledQueue = refQueue.shuffledCopy();
        originalQueue = refQueue;

        startQueue(shuffledQueue, 0f, 1f, null);
    }

    /**
     * Restores the unshuffled queue only when shuffle was on and a queue is loaded. The flag
     * always ends false.
     */
    public void cancelShuffle() {
        if (shuffleEnabled && queue != null) {
            restoreOriginalQueue();
        }

        shuffleEnabled = false;
    }

    /**
     * Advances OFF to ON, ON to ONE, and ONE back to OFF, then pushes the result to the player.
     */
    public LoopState cycleLoopState() {
        loopState = nextLoopState(loopState);
        currentPlayer.setLoop(loopState);
        return loopState;
    }

    public void resetLoopState() {
        loopState = LoopState.OFF;
        currentPlayer.setLoop(loopState);
    }

    public boolean isStopped() {
        return currentPlayer.isStopped();
    }

    public void notifyStateChanged() {
        // advanceChapter reports whether the position crossed into another chapter. When it does,
        // listeners get a track-changed event instead of a plain state change.
        if (queue != null && queue.advanceChapter(currentPlayer.getCurrentPosition())) {
            log.verbose("PlayerController - notify track changed for chapter change");
            PlayerEvents.getInstance().notifyTrackChanged();
        } else {
            log.verbose("PlayerController - notify state changed");
            PlayerEvents.getInstance().notifyStateChanged();
        }
    }

    public void resume() {
        log.verbose("PlayerController - resume");
        currentPlayer.resume();
    }

    public void pause() {
        // Pauses only a player that is playing or buffering, so a stopped or already paused player
        // is left as it is.
        if (isPlaying() || isBuffering()) {
            log.verbose("PlayerController - pause");
            currentPlayer.pause();
        }
    }

    /**
     * Works as a toggle. A playing or buffering player is paused and a paused one resumes. A
     * stopped player with a queue restarts it through resumeQueue from the chapter start. With no
     * queue and nothing paused, nothing happens.
     */
    public void playPause() {
        if (!currentPlayer.isPlaying() && !currentPlayer.isBuffering()) {
            if (currentPlayer.isPaused()) {
                log.verbose("PlayerController - playPause - playing");
                currentPlayer.resume();
            } else if (queue != null) {
                log.verbose("PlayerController - playing queue");
                resumeQueue();
            }
        } else {
            log.verbose("PlayerController - playPause - pausing");
            currentPlayer.pause();
        }
    }

    public boolean isBuffering() {
        return currentPlayer.isBuffering();
    }

    public boolean isPlaying() {
        return currentPlayer.isPlaying();
    }

    public void seekForward(float seconds) {
        seekTo(getCurrentPosition() + seconds);
    }

    public void seekBackward(float seconds) {
        // Clamps at zero: at 5 seconds, going back 15 seconds seeks to 0 rather than -10.
        seekTo(Math.max(getCurrentPosition() - seconds, 0f));
    }

    /**
     * Calls reset on the queue but keeps it loaded along with the shuffle state, so resumeQueue
     * can restart it later.
     */
    public void stop() {
        log.verbose("PlayerController - stop");
        if (queue != null) {
            queue.reset();
        }
        currentPlayer.stop();
    }

    /**
     * Clears both queues before calling cancelShuffle, so cancelShuffle finds no queue to restore
     * and only clears the flag. Loop returns to OFF and the player is told the queue changed.
     */
    public void reset() {
        queue = null;
        originalQueue = null;
        currentPlayer.stop();
        cancelShuffle();
        resetLoopState();
        notifyQueueUpdated();
    }

    public void playFanCollection(final long fanID, final FanController.FanProfileTab tab,
                                  final List<FanCollectionItem> newItems,
                                  final Map<String, UnownedTalreviaTrack> unownedTrackData, final String startKey,
                                  final String morePagerToken) {
        // Starts a fresh queue from a fan's collection tab, beginning at the item that startKey
        // picks out.
        final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                PlayerConstants.fanCollectionTracks(fanID, tab, newItems, unownedTrackData, startKey, morePagerToken);
        playTrackList(tracksAndIndex.first, tracksAndIndex.second, null);
    }

    /**
     * Appends every track of a collection item and ignores unknown keys. Through enqueueTracks
     * this can start playback when nothing is queued.
     */
    public void enqueueCollectionItem(final String itemKey, final TrackMetadata trackMetadata) {
        final CollectionItem item = ModelController.getInstance().getCollectionItem(itemKey);
        if (item == null) {
            return;
        }

        final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                PlayerConstants.collectionItemTracksWithIndex(item, null, trackMetadata);
        enqueueTracks(tracksAndIndex.first);
    }

    /**
     * Same as enqueueCollectionItem, for a playlist key.
     */
    public void enqueuePlaylist(final String playlistKey, final TrackMetadata trackMetadata) {
        final Playlist playlist = ModelController.getInstance().getPlaylistByKey(playlistKey, true);
        if (playlist == null) {
            return;
        }

        final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                PlayerConstants.playlistTracksWithIndex(playlist, null, trackMetadata);
        enqueueTracks(tracksAndIndex.first);
    }

    /**
     * Unlike enqueueCollectionItem, this passes startTrackId to collectionItemTracks, so that ID
     * shapes which tracks get appended.
     */
    public void enqueueTrackFromCollection(final String itemKey, final long startTrackId,
                                           final TrackMetadata trackMetadata) {
        final CollectionItem item = ModelController.getInstance().getCollectionItem(itemKey);
        if (item == null) {
            return;
        }

        enqueueTracks(PlayerConstants.collectionItemTracks(item, startTrackId, trackMetadata));
    }

    /**
     * position is an index into the queue. The player learns of the change through
     * notifyQueueUpdated.
     */
    public void removeTrackAt(final int position) {
        log.info("PlayerController - removing track at " + position);
        if (queue != null) {
            queue.removeTrack(position);
            notifyQueueUpdated();
        }
    }

    public void moveTrack(final int from, final int to) {
        log.info("PlayerController - moving track from index " + from + " to " + to);
        if (queue != null) {
            queue.moveTrack(from, to);
            notifyQueueUpdated();
        }
    }

    /**
     * Restarts the same queue at the item with this queue item ID, from time 0 at the current
     * rate. Unknown IDs are ignored. This path also goes through startQueue's play-limit check.
     */
    public void skipToQueueItem(final long queueItemId) {
        final TrackQueue currentQueue = getQueue();
        if (currentQueue == null) {
            return;
        }

        final Integer index = currentQueue.indexOfQueueItem(queueItemId);
        if (index == null) {
            return;
        }

        currentQueue.resetStartIndex(index);
        startQueue(currentQueue, 0f, getPlaybackRate(), null);
    }

    /**
     * Before initialize, only the type is stored. Otherwise, when the type changes, the current
     * position, rate and loop state are captured so the new player continues from there. The
     * fourth PlaybackState value is true only when moving to cast while audio is playing or
     * buffering.
     */
    public void setPlayerType(final Player.PlayerType newPlayerType) {
        if (isPlayerUnset()) {
            playerType = newPlayerType;
            return;
        }

        if (newPlayerType == currentPlayer.getPlayerType()) {
            return;
        }

        log.info("PlayerController - setting current player to: " + newPlayerType);

        final float position = getCurrentPosition();
        final float rate = getPlaybackRate();
        final boolean shouldTrackAnalytics = (isPlaying() || isBuffering()) &&
                                             newPlayerType == Player.PlayerType.CAST;
        final PlayerConstants.PlaybackState playbackState =
                new PlayerConstants.PlaybackState(position, rate, loopState, shouldTrackAnalytics);

        switchPlayer(newPlayerType, playbackState, false);
    }

    public void seekTo(final float position) {
        currentPlayer.seek(position);
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    /**
     * Stores the next index, not the rate, under the preferences key and wraps to 0 past the end;
     * with four rates, index 3 becomes 0. The rate reaches the player at once and stays until
     * applyPlaybackRate runs on the next track or queue change.
     */
    public int cyclePlaybackRate() {
        int index = getPlaybackRateIndex();
        index = (index + 1) % PlayerConstants.PLAYBACK_RATES.size();

        Platform.getPreferences().putLong("com.mivevex.Talrevia.podcast_playback_rate", index);

        playbackRate = PlayerConstants.PLAYBACK_RATES.get(index);
        currentPlayer.setPlaybackRate(playbackRate);
        persistState();
        return index;
    }

    public int getPlaybackRateIndex() {
        // Defaults to index 0 when nothing is stored. cyclePlaybackRate writes only list indices
        // under this key.
        return (int) Platform.getPreferences().getLong("com.mivevex.Talrevia.podcast_playback_rate", 0);
    }

    public float getPlaybackRateValue() {
        return PlayerConstants.PLAYBACK_RATES.get(getPlaybackRateIndex());
    }

    public PlayerConstants.PlayerState getState() {
        return currentPlayer.getState();
    }

    /**
     * Must run before playback. It stores both players and the callback, then loads the saved
     * queue while currentPlayer is still the NullPlayer, then activates the player for playerType.
     * initialLaunch set to true lets switchPlayer go on even if the platform configuration isn't
     * ready. A null playbackState means a local switch plays nothing yet.
     */
    public void initialize(final Player local, final Player cast, final PlayLimitCallback callback) {
        localPlayer = local;
        castPlayer = cast;
        playLimitCallback = new WeakReference<>(callback);

        loadCachedState();

        switchPlayer(playerType, null, true);
    }

    public boolean hasStartedQueue() {
        return queueStarted;
    }

    /**
     * The central start path. An unowned track playing locally is checked against its download
     * status: medium notifies the play-limit callback but still plays, while high notifies and
     * returns, leaving the old queue in place. Otherwise the queue becomes live, the player starts
     * at startTime and speed, state is saved, and an analytics event is recorded.
     */
    public void startQueue(final TrackQueue newQueue, final float startTime, final float speed,
                           final String cachedAnalyticsToken) {
        final TrackInfo track = newQueue.getStartTrack();
        // Without a start track nothing changes and only a warning is logged.
        if (track == null) {
            log.warn("PlayerController - attempted to start playback without an initial track");
            return;
        }

        final ModelController modelController = ModelController.getInstance();

        if (isLocal() && modelController.isUnownedTrack(track)) {
            final ModelController.DownloadStatus status = modelController.getDownloadStatus(track.getTrackID());

            if (status.isMedium()) {
                notifyPlayLimit(track);
            } else if (status.isHigh()) {
                notifyPlayLimit(track);
                return;
            }
        }

        queue = newQueue;
        // The reference queue is kept only while shuffle is on, as set up by shuffleCollection and
        // shuffleArtist.
        if (!shuffleEnabled) {
            originalQueue = null;
        }

        // remember the speed
        playbackRate = speed;

        // start the player
        final PlayerConstants.PlaybackState playbackState =
                new PlayerConstants.PlaybackState(startTime, speed, loopState, true);
        currentPlayer.playTracks(newQueue, playbackState);
        persistState();

        // tracking
        if (cachedAnalyticsToken == null) {
            trackPlaybackAnalytics(queue, isCastActive());
        } else {
            StatsController.getInstance().recordEvent(cachedAnalyticsToken);
        }
    }

    public void playCollectionTrack(final String itemKey, final Long trackId, final TrackMetadata metadata,
                                    final String feedTrackingValue) {
        // Plays the collection item from time 0 at rate 1, recording feedTrackingValue as the
        // analytics event when it is non-null.
        playCollectionItemWithRange(itemKey, trackId, 0f, 1f, metadata, feedTrackingValue);
    }

    public void playCollectionItem(final String itemKey, final Long startTrackId, final float chapterTime,
                                   final float rate, final TrackMetadata trackMetadata) {
        playCollectionItemWithRange(itemKey, startTrackId, chapterTime, rate, trackMetadata, null);
    }

    /**
     * The collection-item counterpart of playPlaylist. Unknown keys are ignored, and playTracks
     * clears shuffle and loop before starting.
     */
    public void playCollectionItemWithRange(final String itemKey, final Long startTrackId, final float chapterTime,
                                            final float rate, final TrackMetadata trackMetadata,
                                            final String trackingValue) {
        final CollectionItem item = ModelController.getInstance().getCollectionItem(itemKey);
        if (item == null) {
            return;
        }

        final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                PlayerConstants.collectionItemTracksWithIndex(item, startTrackId, trackMetadata);
        playTracks(tracksAndIndex.first, tracksAndIndex.second, chapterTime, rate, trackingValue);
    }

    public void playTracks(final List<TrackInfo> tracks, final int startIndex, final float chapterTime,
                           final float rate, final String trackingReason) {
        log.info("PlayerController - play " + tracks.size() + " track(s) starting at track " + startIndex
                + ", position: " + chapterTime + ", rate: " + rate);
        // cancelShuffle runs while the old queue is still live, so any restore applies to that old
        // queue. startQueue then clears originalQueue because shuffle is now off.
        cancelShuffle();
        resetLoopState();
        startQueue(new TrackQueue(tracks, startIndex), chapterTime, rate, trackingReason);
    }

    public void playTracksAt(final List<TrackInfo> tracks, final int startIndex, final float chapterTime,
                             final String cachedAnalyticsToken) {
        // Fixes the rate at 1.
        playTracks(tracks, startIndex, chapterTime, 1f, cachedAnalyticsToken);
    }

    public void playTrackList(final List<TrackInfo> tracks, final int startIndex,
                              final String cachedAnalyticsToken) {
        // Starts at time 0 and rate 1.
        playTracks(tracks, startIndex, 0f, 1f, cachedAnalyticsToken);
    }

    public void previousTrack() {
        log.verbose("PlayerController - previous track");
        // Delegated entirely to the current player; the controller's queue is not touched here.
        currentPlayer.backTrack();
    }

    public void nextTrack() {
        log.verbose("PlayerController - next track");
        currentPlayer.nextTrack();
    }

    public void notifyPlayLimit(final TrackInfo track) {
        // Relies on initialize having run, since playLimitCallback is only assigned there.
        final PlayLimitCallback callback = playLimitCallback.get();
        if (callback != null) {
            callback.onPlayLimitReached(track);
        }
    }

    /**
     * Owned tracks stream rather than play from the audio cache while the cache can't take files.
     */
    public boolean isStreamingOnly() {
        return !AudioCache.getInstance().isCacheAvailable();
    }

    /**
     * The player had nothing it could play for the start track.
     */
    public void notifyPlaybackFailed() {
        log.warn("PlayerController - playback failed, no playable audio for the start track");
        StatsController.getInstance().recordEvent("play_error");
        PlayerEvents.getInstance().notifyStateChanged();
    }

    public boolean isPlayingCollection() {
        // True only for a SourceTrackQueue built from the COLLECTION source, as shuffleCollection
        // can create.
        return queue instanceof SourceTrackQueue &&
               ((SourceTrackQueue) queue).getSource() == QueueSource.COLLECTION;
    }

    public boolean isUnownedTalrevia() {
        return queue != null && queue.isUnownedTalrevia();
    }

    public boolean isQueueSeekable() {
        // Only a radio queue counts as seekable here.
        return queue != null && queue.isRadio();
    }

    public final boolean isCastActive() {
        return currentPlayer.getPlayerType() == Player.PlayerType.CAST;
    }

    public boolean isCasting() {
        return isCastActive();
    }

    public final boolean isPlayerUnset() {
        // NullPlayer reports a null type, so this holds before initialize replaces it.
        return currentPlayer.getPlayerType() == null;
    }

    public boolean isLocal() {
        return !isCastActive();
    }

    public float getCurrentPosition() {
        return currentPlayer.getCurrentPosition();
    }

    public float getBufferedDuration() {
        // With no queue, this uses the player's own available duration; otherwise it uses the
        // queue's duration for the current track.
        return queue == null ? currentPlayer.getAvailableDuration() : queue.getCurrentDuration();
    }

    public TrackInfo getCurrentTrack() {
        // While stopped, the position is taken as the chapter start, so the queue reports the
        // chapter that resumeQueue would start in. For radio shows the result is the chapter
        // track.
        final float time = isStopped() ? getChapterStartTime() : getCurrentPosition();

        return queue == null ? null : queue.getCurrentChapterTrack(time);
    }

    /**
     * The queue's current track itself; for a radio show the show, not its chapter.
     */
    public TrackInfo getActiveTrack() {
        return queue == null ? null : queue.getCurrentOrStartTrack();
    }

    /**
     * A queue is loaded and the player isn't stopped.
     */
    public boolean isActive() {
        return queue != null && !isStopped();
    }

    public TrackQueue getQueue() {
        return queue;
    }

    public TrackInfo getNextTrack() {
        // Returns the queue's current-or-start track, the same value as getActiveTrack.
        return (queue == null) ? null : queue.getCurrentOrStartTrack();
    }

    public boolean isQueueEnded() {
        return (queue != null) && queue.isAtEnd();
    }

    public boolean isLoopingQueue() {
        // True when loop is ON and either no queue is loaded or the queue is on its last track.
        return (queue == null || queue.isOnLastTrack()) && loopState == LoopState.ON;
    }

    public boolean isLoopingTrack() {
        return loopState == LoopState.ONE;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * Spoken-word tracks get the user's stored rate index, and every other track gets index 0 of
     * PLAYBACK_RATES. With a stored index of 2, a spoken-word track plays at PLAYBACK_RATES.get(2)
     * and any other track at get(0). With no current track nothing changes.
     */
    public final void applyPlaybackRate() {
        final TrackInfo track = queue == null ? null : queue.getCurrentTrack();

        if (track != null) {
            final boolean shouldApplyRate = ModelController.getInstance().isSpokenWordTrack(track.getTrackID());
            final int rateIndex = shouldApplyRate ? getPlaybackRateIndex() : 0;

            playbackRate = PlayerConstants.PLAYBACK_RATES.get(rateIndex);
            currentPlayer.setPlaybackRate(playbackRate);
        }
    }

    /**
     * When shuffled, the tracks go into both the reference queue and the live queue, and the live
     * queue is then reshuffled with them included. When unshuffled and there is no queue, or the
     * queue's reset is pending, a new queue is created and started from index 0 at the current
     * rate. Otherwise the tracks are appended and the player is told.
     */
    public void enqueueTracks(final List<TrackInfo> tracks) {
        if (shuffleEnabled) {
            log.info("PlayerController - adding " + tracks.size() + " tracks to shuffled queue");
            if (originalQueue != null) {
                originalQueue.addTracks(tracks);
            }
            if (queue != null) {
                queue.addTracks(tracks);
                replaceQueue(queue.shuffledCopy());
            }
        } else {
            log.info("PlayerController - enqueueing " + tracks.size() + " tracks");
            if (queue == null || queue.isResetPending()) {
                final TrackQueue newQueue = new TrackQueue(tracks, 0);
                newQueue.prepare();
                queueStarted = true;
                startQueue(newQueue, 0f, getPlaybackRate(), null);
            } else {
                queue.addTracks(tracks);
                notifyQueueUpdated();
            }
        }
    }

    public void notifyQueueUpdated() {
        log.info("PlayerController - updating player queue");
        // Posted to the platform dispatcher so the player's queueUpdated runs there rather than on
        // the caller's thread. currentPlayer is read when the runnable runs.
        final Runnable update = new Runnable() {
            @Override
            public void run() {
                currentPlayer.queueUpdated();
            }
        };
        Platform.getDispatcher().post(update);
    }

    public void deleteCacheFile() {
        // Runs on the persistence executor, so it is ordered after any pending write. A failed
        // delete, which includes a missing file, is only logged.
        persistenceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final File cacheFile = getCacheFile();

                log.debug("PlayerController - deleting cache file", cacheFile);

                if (!cacheFile.delete()) {
                    log.info("PlayerController - failed to delete cache file");
                }
            }
        });
    }

    public final void persistState() {
        // Nothing is saved before initialize or while the queue is a CastTrackQueue.
        if (isPlayerUnset() || isShuffledQueue()) {
            return;
        }

        // The task reads queue and the other fields when it runs, not when it is scheduled, so it
        // writes whatever state is current at that moment. Write failures are logged, not
        // rethrown.
        persistenceExecutor.execute(new Runnable() {
            @Override
            public void run() {
                log.debug("PlayerController - persisting state to", getCacheFile());

                final PlayerControllerState state = new PlayerControllerState(queue, originalQueue,
                                                                              getPlaybackRate(), getLoopState(),
                                                                              isShuffleEnabled(),
                                                                              TrackInfo.getQueueItemIDSeed());
                try (final Writer writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(getCacheFile()), StandardCharsets.UTF_8))) {
                    BCGson.getCustomGson().toJson(state, writer);
                } catch (Throwable failure) {
                    log.error(failure, "PlayerController - failed to write state to json file");
                }
            }
        });
    }

    /**
     * Creates the cache directory when needed. If that fails, it is only logged and the File is
     * still returned, so the later read, write or delete is where the failure shows.
     */
    public final File getCacheFile() {
        final File cacheFolder = Platform.getConfiguration().getCacheDir();
        if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
            log.error("PlayerController - failed to obtain the cache file's dir");
        }

        return new File(cacheFolder, "PlayerState.json");
    }

    public void loadCachedState() {
        // Type adapters are registered before parsing so the TrackMetadata inside the saved queues
        // can be read back.
        TrackMetadata.registerTypeAdapters();

        final File file = getCacheFile();
        if (!file.exists()) {
            log.debug("PlayerController - cache state json file doesn't exist");
            return;
        }

        // A missing file, a null parse result or an already live queue leaves the controller
        // untouched. Any exception during reading or restoring is caught and logged.
        try (final Reader reader =
                     new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            final PlayerControllerState state = BCGson.getCustomGson().fromJson(reader, PlayerControllerState.class);

            if (state == null) {
                log.warn("PlayerController - parsing state cache file resulted in null");
                return;
            }

            // if we already have a live queue, don't overwrite it with the persisted queue
            if (queue != null) {
                log.debug("PlayerController - ignoring cached state because the app has already started a queue");
                return;
            }

            log.debug("PlayerController - Loading cached state at", file);

            if (state.queue != null) {
                queue = state.queue;
                originalQueue = state.refQueue;
                playbackRate = state.rate;
                loopState = (state.loopState == null ? LoopState.OFF : state.loopState);
                shuffleEnabled = state.isShuffleEnabled;
                // Pins the start index to the saved current-or-start position, so a later
                // resumeQueue begins at the track that was current when the state was saved.
                queue.setStartIndex(queue.getCurrentOrStartIndex());

                // Continues queue-item IDs from the saved seed.
                TrackInfo.reseedQueueItemIDs(state.queueItemIDSource);

                AudioCache.getInstance().resumeUserDownloads();

                final TrackInfo track = queue.getCurrentTrack();

                // Owned tracks resume by talrevia key; radio tracks by "w" plus the show ID. A
                // stored position moves the queue to the chapter containing it.
                if ((track != null && (track.isRadio() || track.isOwned()))) {
                    final String key = track.isOwned() ? track.getTalreviaKey() :
                                       "w" + track.getRadioMetadata().getShowID();
                    final ContextResume resume = ModelController.getInstance().getContextResumeByKey(key);

                    if (resume != null) {
                        final float resumeTime = resume.getPosition();
                        queue.advanceChapter(resumeTime);
                    }
                }

                log.debug("PlayerController - cached state loaded!");
            }
        } catch (Throwable failure) {
            log.error(failure, "PlayerController - Failed to load cache file");
        }
    }

    /**
     * Reports whether all of an item's tracks are already in the queue. A playlist key compares
     * the whole playlist and a collection item compares the whole item. A track key that isn't a
     * collection item is traced to its album, and only that one track is compared. Unknown keys,
     * or a track with no album, give false.
     */
    public boolean isContentQueued(final String itemKey) {
        if (queue == null) {
            return false;
        }

        final ModelController modelController = ModelController.getInstance();
        List<TrackInfo> tracksToPlay = null;

        if (CollectionKeys.isPlaylistKey(itemKey)) {
            final Playlist playlist = modelController.getPlaylistByKey(itemKey, true);
            if (playlist == null) {
                return false;
            }

            tracksToPlay = PlayerConstants.playlistTracksWithIndex(playlist, null, null).first;
        } else {
            final CollectionItem item = modelController.getCollectionItem(itemKey);
            if (item == null) {
                // check if this is a track key rather than an album key
                if (CollectionKeys.isTrackKey(itemKey)) {
                    // Drops the one-character prefix and parses the rest as the track ID.
                    final long trackId = Long.parseLong(itemKey.substring(1));

                    final CollectionEntry entry = modelController.getCollectionTrack(trackId);
                    if (entry != null && entry.getAlbumID() != null) {
                        // it's from an album, get the album key
                        final CollectionItem albumItem = modelController.getCollectionItem("a" + entry.getAlbumID());

                        if (albumItem != null) {
                            // get the tracks
                            final Pair<List<TrackInfo>, Integer> tracksAndIndex =
                                    PlayerConstants.collectionItemTracksWithIndex(albumItem, trackId, null);
                            // Uses the index that collectionItemTracksWithIndex returned for
                            // trackId; the ID check below confirms that the index really points at
                            // that track.
                            final TrackInfo track =
                                    tracksAndIndex.first.isEmpty() ? null : tracksAndIndex.first.get(tracksAndIndex.second);
                            if (track != null && track.getTrackID() == trackId) {
                                tracksToPlay = new ArrayList<>();
                                tracksToPlay.add(track);
                            }
                        }
                    }
                }

                if (tracksToPlay == null) {
                    return false;
                }
            } else {
                tracksToPlay = PlayerConstants.collectionItemTracksWithIndex(item, null, null).first;
            }
        }

        return containsAllTracks(tracksToPlay);
    }

    /**
     * Each requested track's ID must appear among the queue's tracks, so an empty list gives true.
     * queue must be non-null. The queue's tracks are copied once per requested track, so the cost
     * grows with the product of both sizes.
     */
    public final boolean containsAllTracks(final List<TrackInfo> tracksToPlay) {
        for (final TrackInfo trackToPlay : tracksToPlay) {
            boolean matchFound = false;

            for (final TrackInfo trackInQueue : queue.copyTracks()) {
                if (trackToPlay.getTrackID() == trackInQueue.getTrackID()) {
                    matchFound = true;
                    break;
                }
            }

            if (!matchFound) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deactivates the outgoing player before activating the incoming one, then continues only at
     * first launch or once the platform configuration is ready. The local path plays the queue
     * with the given state when both exist. The cast path runs 500 ms later on the dispatcher.
     */
    public void switchPlayer(final Player.PlayerType playerType, final PlayerConstants.PlaybackState playbackState,
                             final boolean initialLaunch) {
        if (playerType == Player.PlayerType.CAST) {
            // switch to cast
            localPlayer.deactivate();
            castPlayer.activate();
            currentPlayer = castPlayer;
        } else {
            // switch to local
            castPlayer.deactivate();
            localPlayer.activate();
            currentPlayer = localPlayer;
        }

        // unless this is the initial launch, only continue once the platform configuration is ready
        if (!initialLaunch && !Platform.getConfiguration().isReady()) {
            return;
        }

        switch (playerType) {
            case LOCAL:
                final TrackQueue localQueue = queue;

                if (localQueue != null && playbackState != null) {
                    playQueue(localQueue, playbackState);
                }
                break;
            case CAST:
                Platform.getDispatcher().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final TrackQueue newQueue;
                        // Read when the delayed task runs, so it sees any queue set during the 500
                        // ms wait.
                        final TrackQueue queueToCast = queue;
                        if (queueToCast != null && playbackState != null) {
                            // When the cast player already plays this queue ID, it is left alone.
                            // Otherwise the queue is replayed on it, and analytics are recorded if
                            // the state says to play.
                            if (!castPlayer.isPlayingQueue(queueToCast.getQueueId())) {
                                log.info("PlayerController - cast player's queue doesn't match the current queue," +
                                         " applying new playback state");

                                playQueue(queueToCast, playbackState);
                                if (playbackState.shouldPlay()) {
                                    trackPlaybackAnalytics(queueToCast, true);
                                }
                            } else {
                                log.info("PlayerController - cast player's queue matches the current queue, leaving it alone");
                            }
                        } else if ((newQueue = castPlayer.backfillQueue()) != null) {
                            log.info("PlayerController - generating a backfill queue via the cast player");
                            newQueue.initCurrentIndex();
                            queue = newQueue;
                            originalQueue = null;
                            castPlayer.backfilledQueue();
                        } else {
                            log.info("PlayerController - casting but unable to backfill the current queue");
                        }
                    }
                }, 500);
                break;
        }
    }

    public final void trackPlaybackAnalytics(final TrackQueue queue, final boolean isCast) {
        // Maps the current track type to an event name, with a cast variant for each. Any other
        // type, or a null type, records nothing.
        final TrackInfo.TrackType trackType = queue.getCurrentTrackType();
        if (trackType == null) {
            return;
        }

        String key = null;
        switch (trackType) {
            case OWNED_TALREVIA:
                key = isCast ? "tap_talrevia_play_cast" : "tap_talrevia_play";
                break;
            case UNOWNED_TALREVIA:
                key = isCast ? "tap_limited_talrevia_play_cast" : "limited_talrevia_play";
                break;
            case RADIO:
                key = isCast ? "tap_bcweekly_play_cast" : "tap_bcweekly_play";
                break;
            case FAN_PROFILE:
                key = isCast ? "tap_fan_collection_play_cast" : "tap_fan_collection_play";
                break;
            case FEED:
                key = isCast ? "tap_feed_play_cast" : "tap_feed_play";
                break;
            default:
                break;
        }

        if (key != null) {
            StatsController.getInstance().recordEvent(key);
        }
    }

    public final PlayerConstants.LoopState nextLoopState(final PlayerConstants.LoopState state) {
        // ON after OFF, ONE after ON, and OFF for anything else, which here means ONE.
        switch (state) {
            case OFF:
                return LoopState.ON;
            case ON:
                return LoopState.ONE;
        }

        return LoopState.OFF;
    }

    /**
     * Inert Player used before initialize. It plays nothing, reports itself stopped at position 0,
     * and returns a null player type, which isPlayerUnset relies on.
     */
    public static final class NullPlayer implements Player {
        private NullPlayer() {
        }

        @Override
        public void activate() {
        }

        @Override
        public void deactivate() {
        }

        public void updateTrackURL(final long trackId, final String url, final boolean cached) {
        }

        public void playTracks(final TrackQueue queue) {
        }

        @Override
        public void playTracks(final TrackQueue queue, final PlayerConstants.PlaybackState playbackState) {

        }

        @Override
        public boolean isPlayingQueue(long queueID) {
            return false;
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public boolean isPaused() {
            return false;
        }

        @Override
        public boolean isStopped() {
            return true;
        }

        @Override
        public boolean isBuffering() {
            return false;
        }

        public boolean isSeeking() {
            return false;
        }

        public void longPressSeekBegan() {
        }

        public void longPressSeekEnded() {
        }

        @Override
        public void queueUpdated() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void seek(float time) {
        }

        @Override
        public void nextTrack() {
        }

        @Override
        public void backTrack() {
        }

        @Override
        public void setPlaybackRate(float playbackRate) {
        }

        @Override
        public float getCurrentPosition() {
            return 0;
        }

        @Override
        public float getAvailableDuration() {
            return 0;
        }

        @Override
        public void setLoop(PlayerConstants.LoopState loopState) {
        }

        @Override
        public Player.PlayerType getPlayerType() {
            return null;
        }

        @Override
        public PlayerConstants.PlayerState getState() {
            return PlayerConstants.PlayerState.STOPPED;
        }

        @Override
        public TrackQueue backfillQueue() {
            return null;
        }

        @Override
        public void backfilledQueue() {
        }
    }

    /**
     * The snapshot that persistState writes as JSON and loadCachedState reads back. refQueue holds
     * originalQueue, and queueItemIDSource holds the TrackInfo queue-item-ID seed.
     */
    public static final class PlayerControllerState {
        TrackQueue queue;
        TrackQueue refQueue;
        float rate;
        LoopState loopState;
        boolean isShuffleEnabled;
        long queueItemIDSource;

        /**
         * No-argument constructor for the JSON reader to build the snapshot with.
         */
        public PlayerControllerState() {
        }

        public PlayerControllerState(final TrackQueue queue, final TrackQueue refQueue, final float rate,
                                     final LoopState loopState, final boolean isShuffleEnabled,
                                     final long queueItemIDSource) {
            this.queue = queue;
            this.refQueue = refQueue;
            this.rate = rate;
            this.loopState = loopState;
            this.isShuffleEnabled = isShuffleEnabled;
            this.queueItemIDSource = queueItemIDSource;
        }
    }
}
