/*
 * Plays a track queue on a Cast receiver through the Cast SDK's RemoteMediaClient, sending the
 * local TrackQueue to the receiver in batches of up to twenty items. playTracks builds the first
 * batch, asks AudioCache for stream URLs of owned tracks, then loads the receiver queue from a
 * main-thread post. Receiver status and queue callbacks funnel into loadQueueWindow, which syncs
 * the local queue index, appends the next batch as playback nears windowEnd, and notifies
 * PlayerController. A one-second timer refreshes lastPosition and state from the receiver.
 * activate registers for callbacks and starts the timer; deactivate undoes both.
 */
package app.player.cache;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.player.Player;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheManager;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.util.BCLog;

import app.player.queue.CastTrackQueue;
import app.player.queue.TrackQueue;

import app.util.RateLimiter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Cast implementation of Player.
 */

public class CastPlayer extends RemoteMediaClient.Callback implements Player {
  public static final BCLog LOG = BCLog.playerLog;

  /**
   * Callback interface for async operations.
   */
  public interface LoadCallback {
    /**
     * error is null on success; every caller in this class goes ahead with its receiver call
     * whatever the error is.
     */
    void onComplete(Throwable error);
  }

  /**
   * Holds parsed queue item data from a MediaQueueItem.
   */
  public static class QueueItemInfo {
    /**
     * Filled by parseQueueItem from the custom data keys queueID, queueItemID and trackID;
     * streamUrl is the media content id.
     */
    public long queueId;
    public long queueItemId;
    public long trackId;
    public String streamUrl;

    public QueueItemInfo(long queueId, long queueItemId, long trackId, String streamUrl) {
      this.queueId = queueId;
      this.queueItemId = queueItemId;
      this.trackId = trackId;
      this.streamUrl = streamUrl;
    }
  }

  // Main thread handler for Cast API calls.
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Local copy of playback state: pause, playTracks and stopRemote set it directly, and
   * updateStateFromRemote then overwrites it from receiver status.
   */
  public PlayerConstants.PlayerState state;
  /**
   * Posted to the main thread once a second by the timer from startPositionTimer.
   */
  public final Runnable positionTick;
  public final WeakReference<Context> contextRef;
  /**
   * Largest number of tracks sent to the receiver in one load or insert batch.
   */
  public final int windowSize = 20;
  /**
   * loadQueueWindow fetches the next batch once the current index reaches windowEnd + 1 -
   * loadThreshold; with windowEnd 19 that is index 15.
   */
  public final int loadThreshold = 5;
  /**
   * Index in the local queue of the last track already sent to the receiver; playTracks resets it
   * and loadQueueWindow advances it.
   */
  public int windowEnd = 0;
  public final RateLimiter nextTrackThrottle = new RateLimiter(250);
  public final RateLimiter previousTrackThrottle = new RateLimiter(250);
  /**
   * If we need to backfill - this will be responsible for backfilling
   */
  public PlayerConstants.QueueBackfill queueBackfill;
  /**
   * Seconds; whole seconds when set by updateStateFromRemote, possibly fractional when taken from
   * playTracks options.
   */
  public float lastPosition = 0;
  /**
   * Null whenever no timer is running, which is what startPositionTimer checks before creating
   * one.
   */
  public Timer positionTimer = null;

  public Map<Integer, Object> pendingValues = new HashMap<>();

  public CastPlayer(Context context) {
    state = PlayerConstants.PlayerState.STOPPED;
    // Only the application context is kept, and only weakly, so the tick does nothing once it has
    // been collected.
    Context appContext = context.getApplicationContext();
    contextRef = new WeakReference<>(appContext);
    positionTick = new Runnable() {
      @Override
      public void run() {
        Context context = contextRef.get();
        if (context == null) {
          return;
        }

        updateStateFromRemote();

        PlayerController.getInstance().notifyStateChanged();
      }
    };
  }

  /**
   * Called when the player becomes active. Registers as the receiver's listener.
   */
  @Override
  public void activate() {
    LOG.info("CastPlayer - activating");
    // Registration is posted to the main thread, so receiver callbacks start only after that post
    // runs.
    attachRemoteListenerAsync();
    startPositionTimer();
    CacheManager.getInstance().onCastActivated();
  }

  /**
   * Called when the player becomes inactive. Unregisters from the receiver.
   */
  @Override
  public void deactivate() {
    LOG.info("CastPlayer - deactivating");
    // Unregistration is posted too, so one more status callback may still arrive before it takes
    // effect.
    detachRemoteListenerAsync();
    stopPositionTimer();
  }

  /**
   * Rebuilds the receiver queue around its current item: every other item is removed, up to
   * windowSize previous tracks go in before it, and up to windowSize following tracks are
   * appended. Both inserts wait on URL fetches, so onQueueChanged at the end fires before they
   * land.
   */
  @Override
  public void queueUpdated() {
    TrackQueue queue = getQueue();
    if (queue == null) {
      return;
    }
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }

    MediaQueueItem currentItem = remote.getCurrentItem();
    if (currentItem == null) {
      return;
    }

    QueueItemInfo currentInfo = parseQueueItem(currentItem);
    if (currentInfo == null) {
      return;
    }

    // The int id is assigned by the receiver and used for receiver operations; the long id comes
    // from custom data and is used for lookups in the local queue.
    final int currentQueueItemId = currentItem.getItemId();
    final long currentQueueItemIdLong = currentInfo.queueItemId;

    // Remove any queue items that aren't the current one to keep the cast queue in sync.
    int itemCount = remote.getMediaQueue().getItemCount();
    // Walks indices from last to first and skips INVALID_ITEM_ID entries, so only real items other
    // than the current one are removed.
    if (itemCount > 1) {
      List<Integer> itemsToRemove = new ArrayList<>(itemCount - 1);
      for (int i = itemCount - 1; i >= 0; i--) {
        int itemId = remote.getMediaQueue().itemIdAtIndex(i);
        if (itemId != MediaQueueItem.INVALID_ITEM_ID && itemId != currentQueueItemId) {
          itemsToRemove.add(itemId);
        }
      }
      if (!itemsToRemove.isEmpty()) {
        int[] itemIds = new int[itemsToRemove.size()];
        for (int i = 0; i < itemsToRemove.size(); i++) {
          itemIds[i] = itemsToRemove.get(i);
        }
        remote.queueRemoveItems(itemIds, null);
      }
    }

    // Queue back tracks FIRST (these go in BEFORE current item).
    List<TrackInfo> backTracks = getPreviousTracks(currentQueueItemIdLong);
    if (backTracks != null && !backTracks.isEmpty()) {
      final List<MediaQueueItem> backItems = new ArrayList<>();
      final List<TrackInfo> backInfoList = new ArrayList<>();
      // Keeps the windowSize tracks nearest the current one; with 30 previous tracks, indices 10
      // through 29 are sent.
      int backStartIndex = Math.max(backTracks.size() - windowSize, 0);
      for (int i = backStartIndex; i < backTracks.size(); i++) {
        TrackInfo trackInfo = backTracks.get(i);
        MediaQueueItem castItem = CastItemBuilder.createCastRequest(trackInfo, queue.getQueueId());
        // Tracks without a cast item are left out of both lists, so URLs are fetched only for
        // tracks that are inserted.
        if (castItem != null) {
          backItems.add(castItem);
          backInfoList.add(trackInfo);
        }
      }
      if (!backItems.isEmpty()) {
        loadTracksAndFetchUrls(backInfoList, new LoadCallback() {
          @Override
          public void onComplete(Throwable error) {
            // Inserting the whole batch before the current item keeps its order, so the last back
            // track sits directly before the current one.
            remote.queueInsertItems(backItems.toArray(new MediaQueueItem[0]), currentQueueItemId, null);
            LOG.info("CastPlayer - Merging queue, enqueued " + backItems.size() + " new back tracks");
          }
        });
      }
    }

    // Queue forward tracks (these go in AFTER current item).
    List<TrackInfo> nextTracks = getNextTracks(currentQueueItemIdLong);
    if (nextTracks != null && !nextTracks.isEmpty()) {
      final List<MediaQueueItem> nextItems = new ArrayList<>();
      final List<TrackInfo> nextInfoList = new ArrayList<>();
      // First windowSize following tracks; 7 following tracks gives 7, 45 gives 20.
      int nextEndIndex = Math.min(windowSize, nextTracks.size());
      for (int i = 0; i < nextEndIndex; i++) {
        TrackInfo trackInfo = nextTracks.get(i);
        MediaQueueItem castItem = CastItemBuilder.createCastRequest(trackInfo, queue.getQueueId());
        if (castItem != null) {
          nextItems.add(castItem);
          nextInfoList.add(trackInfo);
        }
      }
      if (!nextItems.isEmpty()) {
        loadTracksAndFetchUrls(nextInfoList, new LoadCallback() {
          @Override
          public void onComplete(Throwable error) {
            // INVALID_ITEM_ID as the insert-before id appends the items at the end of the receiver
            // queue.
            remote.queueInsertItems(nextItems.toArray(new MediaQueueItem[0]), MediaQueueItem.INVALID_ITEM_ID, null);
            LOG.info("CastPlayer - Merging queue, enqueued " + nextItems.size() + " new next tracks");
          }
        });
      }
    }

    PlayerController.getInstance().onQueueChanged();
  }

  @Override
  public void onStatusUpdated() {
    super.onStatusUpdated();
    LOG.debug("CastPlayer - Remote media status updated");
    // Each status or queue callback leads to a full loadQueueWindow pass on the main thread.
    scheduleStateRefresh();
  }

  @Override
  public void onQueueStatusUpdated() {
    super.onQueueStatusUpdated();
    LOG.debug("CastPlayer - Remote media queue updated");

    scheduleStateRefresh();
  }

  public final void scheduleStateRefresh() {
    mainHandler.post(this::loadQueueWindow);
  }

  @Override
  public float getAvailableDuration() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return 0;
    }

    MediaQueueItem current = remote.getCurrentItem();
    if (current == null || current.getMedia() == null) {
      return 0;
    }

    // The receiver gives milliseconds, or -1 when unknown; callers take seconds.
    return Math.max(0, current.getMedia().getStreamDuration()) / 1000.0f;
  }

  @Override
  public float getCurrentPosition() {
    // Cached value; between timer ticks it does not move.
    return lastPosition;
  }

  @Override
  public Player.PlayerType getPlayerType() {
    return Player.PlayerType.CAST;
  }

  @Override
  public PlayerConstants.PlayerState getState() {
    return state;
  }

  /**
   * Whether the Remote Media is currently buffering.
   */
  @Override
  public boolean isBuffering() {
    // These state checks read the local copy, which can lag the receiver by up to a timer tick.
    return state != null && state == PlayerConstants.PlayerState.BUFFERING;
  }

  /**
   * Whether the Cast session is currently paused.
   */
  @Override
  public boolean isPaused() {
    return state != null && state == PlayerConstants.PlayerState.PAUSED;
  }

  /**
   * Whether the Cast session is currently playing.
   */
  @Override
  public boolean isPlaying() {
    return state != null && state == PlayerConstants.PlayerState.PLAYING;
  }

  @Override
  public boolean isPlayingQueue(long queueId) {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return false;
    }

    MediaQueueItem current = remote.getCurrentItem();
    QueueItemInfo currentInfo = parseQueueItem(current);
    // False with no session, no current item, or custom data that parseQueueItem cannot read.
    return currentInfo != null && queueId == currentInfo.queueId;
  }

  @Override
  public boolean isStopped() {
    return state != null && state == PlayerConstants.PlayerState.STOPPED;
  }

  @Override
  public void nextTrack() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }

    // Repeated taps go through a RateLimiter built with 250, and backTrack uses its own
    // instance.
    if (!nextTrackThrottle.isThrottled()) {
      // playNext runs only when the limiter reports no throttle.
      playNext();
    }
  }

  @Override
  public void backTrack() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }

    if (!previousTrackThrottle.isThrottled()) {
      // Same gate as nextTrack but with its own limiter, so next and previous taps do not throttle
      // each other.
      playPrevious();
    }
  }

  @Override
  public void pause() {
    // State is set before the receiver is told, and the timer is stopped so the reported position
    // stays put while paused.
    state = PlayerConstants.PlayerState.PAUSED;
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      remote.pause();
    }
    stopPositionTimer();
    PlayerController.getInstance().notifyStateChanged();
  }

  @Override
  public void playTracks(final TrackQueue queue, PlayerConstants.PlaybackState options) {
    if (queue == null) {
      // A null queue clears the receiver rather than loading anything.
      stopRemote();
      return;
    }

    // Position is in seconds here; playTracksAfterLoad multiplies it by 1000 for the receiver.
    lastPosition = options.getPosition();
    state = PlayerConstants.PlayerState.BUFFERING;

    queue.initCurrentIndex();

    // Starts at the queue's current index when it has one, otherwise at its start index.
    final int startIndex = queue.getCurrentIndex() == null ?
        queue.getStartIndex() : queue.getCurrentIndex();
    final List<TrackInfo> queueTracks = queue.copyTracks();
    // Inclusive end of the first batch; start 5 in 50 tracks gives 24, start 45 gives 49.
    final int endIndex = Math.min(startIndex + windowSize - 1, queueTracks.size() - 1);

    // Build cast items for the initial window.
    final ArrayList<MediaQueueItem> items = new ArrayList<>();
    final ArrayList<TrackInfo> trackInfoList = new ArrayList<>();
    for (int i = startIndex; i <= endIndex; i++) {
      TrackInfo track = queueTracks.get(i);
      // Only the first item follows shouldPlay; every later item autoplays so the receiver moves
      // through the batch on its own.
      boolean autoplay = (i == startIndex) ? options.shouldPlay() : true;
      MediaQueueItem castItem = CastItemBuilder.createCastRequest(track, queue.getQueueId(), autoplay);
      if (castItem != null) {
        items.add(castItem);
      }
      // Every track in range is added here, including those with no cast item, so URLs are fetched
      // for all of them.
      trackInfoList.add(track);
    }

    if (items.isEmpty()) {
      stopRemote();
      return;
    }

    final RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      // Without a session, state stays BUFFERING and windowEnd is left as it was.
      return;
    }

    // Post the load to the main thread.
    mainHandler.post(() -> playTracksAfterLoad(trackInfoList, remote, items, options));

    // windowEnd moves right away, before the posted load has run.
    windowEnd = endIndex;
    startPositionTimer();
  }

  private void playTracksAfterLoad(ArrayList<TrackInfo> trackInfoList, final RemoteMediaClient remote,
      final ArrayList<MediaQueueItem> items, final PlayerConstants.PlaybackState options) {
    loadTracksAndFetchUrls(trackInfoList, new LoadCallback() {
      @Override
      public void onComplete(Throwable error) {
        MediaQueueItem[] array = items.toArray(new MediaQueueItem[0]);
        // The queue starts at array index 0 and the seconds position becomes milliseconds; 12.5
        // becomes 12500.
        remote.queueLoad(array, 0, toRemoteLoopMode(options.getLoopState()),
            (long) (options.getPosition() * 1000.0f), null);
        remote.setPlaybackRate(options.getPlaybackRate());
        // Runs once the URL fetch ends, whether or not it reported an error.
        PlayerController.getInstance().onQueueChanged();
      }
    });
  }

  /**
   * Builds a queue from the current receiver item's custom data and returns null whenever that
   * item or its data cannot be read.
   */
  @Override
  public TrackQueue backfillQueue() {
    if (queueBackfill != null) {
      queueBackfill.cancel();
    }

    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return null;
    }

    MediaQueueItem currentItem = remote.getCurrentItem();
    if (currentItem == null) {
      // if there's no current item, there's nothing we can do right now to backfill.
      return null;
    }

    JSONObject data = currentItem.getCustomData();
    if (data == null) {
      // if there's no metadata about the item to make a backfill request with, we cannot backfill
      return null;
    }

    TrackInfo.TrackType type;
    long trackId;
    Long albumId;
    Long bandId;
    try {
      // A missing trackType reads as -1, and a null from fromInt ends the backfill.
      type = TrackInfo.TrackType.fromInt(data.optInt("trackType", -1));
      if (type == null) {
        // failing to obtain a type means an invalid track type.
        return null;
      }
      // trackID is required: getString throws JSONException when the key is absent, which returns
      // null below.
      trackId = Long.parseLong(data.getString("trackID"));

      String rawAlbumId = data.optString("albumID", "");
      // albumID and bandID are optional; an absent key and an empty string both give null.
      albumId = "".equals(rawAlbumId) ? null : Long.parseLong(rawAlbumId);

      String rawBandId = data.optString("bandID", "");
      bandId = "".equals(rawBandId) ? null : Long.parseLong(rawBandId);
    } catch (JSONException e) {
      LOG.error("CastPlayer - unable to backfill queue, failed parsing current item metadata");
      return null;
    }

    queueBackfill = new PlayerConstants.QueueBackfill(type, trackId, albumId, bandId, () -> {
      this.clearQueueBuilder();
    });
    // The field is set before build runs, so the completion runnable can clear it.
    return queueBackfill.build();
  }

  @Override
  public void backfilledQueue() {
    // Only tells the controller; the receiver queue is not touched here.
    PlayerController.getInstance().onQueueChanged();
  }

  private void clearQueueBuilder() {
    this.queueBackfill = null;
  }

  @Override
  public void resume() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      // State is not set here; it changes at the next timer tick or receiver status update.
      remote.play();
    }

    startPositionTimer();

    PlayerController.getInstance().notifyStateChanged();
  }

  @Override
  public void seek(float position) {
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      // Seconds become whole milliseconds, dropping any fraction below one.
      remote.seek(new MediaSeekOptions.Builder()
          .setPosition((long) (position * 1000.0f))
          .build());
    }
  }

  @Override
  public void setLoop(PlayerConstants.LoopState loopState) {
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      // The receiver repeat mode comes from toRemoteLoopMode.
      remote.queueSetRepeatMode(toRemoteLoopMode(loopState), null);
    }
  }

  @Override
  public void setPlaybackRate(float rate) {
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      remote.setPlaybackRate(rate);
    }
  }

  @Override
  public void stop() {
    stopRemote();
  }

  /**
   * Reads the current state from the remote session and pushes it into local fields.
   */
  public final void updateStateFromRemote() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }

    MediaStatus status = remote.getMediaStatus();
    if (status == null) {
      return;
    }

    // Integer division truncates to whole seconds; 61999 ms gives 61.
    lastPosition = remote.getApproximateStreamPosition() / 1000L;

    switch (status.getPlayerState()) {
      case MediaStatus.PLAYER_STATE_PLAYING:
        state = PlayerConstants.PlayerState.PLAYING;
        break;
      case MediaStatus.PLAYER_STATE_PAUSED:
        state = PlayerConstants.PlayerState.PAUSED;
        break;
      case MediaStatus.PLAYER_STATE_BUFFERING:
      case 5:
        state = PlayerConstants.PlayerState.BUFFERING;
        break;
      // Every other receiver state, idle included, counts as stopped.
      default:
        state = PlayerConstants.PlayerState.STOPPED;
        break;
    }
  }

  /**
   * Runs on the main thread after each receiver callback. It refreshes local state, moves the
   * local queue to the receiver's current item, sends the next batch when needed, and then reports
   * the track change.
   */
  private void loadQueueWindow() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }

    MediaQueueItem currentItem = remote.getCurrentItem();
    QueueItemInfo currentInfo = parseQueueItem(currentItem);
    if (currentInfo == null) {
      // Items without readable custom data are ignored, with no state refresh at all.
      return;
    }

    TrackQueue queue = getQueue();
    // if there is no queue, we still update our state from the remote to show the state of the
    // remote media item.
    if (queue == null) {
      // Update local state so it reflects the current receiver item.
      updateStateFromRemote();
      PlayerController.getInstance().onTrackChanged();
      return;
    }

    // Update local state so it reflects the current receiver item.
    updateStateFromRemote();

    // When the local queue cannot match the receiver item, only a state change is reported, with
    // no batch load or track-change notice.
    if (!queue.advanceToQueueItem(currentInfo.queueItemId, currentInfo.trackId)) {
      PlayerController.getInstance().notifyStateChanged();
      return;
    }

    // Load the next window of tracks if we're near the end of what's loaded.
    if (queue.size() > windowSize) {
      int startIndex = windowEnd + 1;
      if (queue.getCurrentIndex() == null) return;

      if (queue.getCurrentIndex() >= startIndex - loadThreshold) {
        // With windowEnd 19 and 50 tracks, index 15 or later loads 20 to 39; with windowEnd 39,
        // index 35 loads 40 to 49.
        final int endIndex = Math.min(startIndex + windowSize - 1, queue.size() - 1);
        final ArrayList<MediaQueueItem> windowItems = new ArrayList<>();
        final ArrayList<TrackInfo> windowTrackInfoList = new ArrayList<>();

        // False once windowEnd already sits on the last track, so nothing more is sent.
        if (endIndex >= startIndex) {
          List<TrackInfo> queueTracks = queue.copyTracks();
          for (int i = startIndex; i <= endIndex; i++) {
            TrackInfo track = queueTracks.get(i);
            MediaQueueItem castItem = CastItemBuilder.createCastRequest(track, queue.getQueueId());
            if (castItem != null) {
              windowItems.add(castItem);
            }
            windowTrackInfoList.add(track);
          }

          LOG.debug("CastPlayer - loading window", startIndex, "to", endIndex, "...");
          // windowEnd moves before the fetch starts, so repeated refreshes don't request the same
          // window again.
          windowEnd = endIndex;
          loadTracksAndFetchUrls(windowTrackInfoList, new LoadCallback() {
            @Override
            public void onComplete(Throwable error) {
              MediaQueueItem[] array = windowItems.toArray(new MediaQueueItem[0]);
              // Appended at the end of the receiver queue, after the URL fetch ends, whatever its
              // result.
              remote.queueInsertItems(array, MediaQueueItem.INVALID_ITEM_ID, null);
            }
          });
        }
      }
    }

    // Let a cast-backed queue know which track is now playing.
    if (queue instanceof CastTrackQueue) {
      MediaQueueItem mediaItem = remote.getCurrentItem();
      if (mediaItem == null) {
        return;
      }

      JSONObject data = mediaItem.getCustomData();
      if (data == null) {
        return;
      }
      long bandId, albumId;
      try {
        // Unlike backfillQueue, bandID and albumID are required here; a missing key skips
        // onCastTrackChanged, but onTrackChanged below still fires.
        bandId = Long.parseLong(data.getString("bandID"));
        albumId = Long.parseLong(data.getString("albumID"));
        ((CastTrackQueue) queue).onCastTrackChanged(currentInfo.trackId, albumId, bandId);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    PlayerController.getInstance().onTrackChanged();
  }

  /**
   * Parses a MediaQueueItem to extract queue item information from the
   * JSON custom data and asset URL.
   */
  public final QueueItemInfo parseQueueItem(MediaQueueItem item) {
    // All three ids must be present in custom data; any missing key gives null through the
    // JSONException path.
    if (item == null || item.getMedia() == null || item.getCustomData() == null) {
      return null;
    }
    JSONObject customData = item.getCustomData();
    try {
      long queueId = Long.parseLong(customData.getString("queueID"));
      long queueItemId = Long.parseLong(customData.getString("queueItemID"));
      long trackId = Long.parseLong(customData.getString("trackID"));
      String streamUrl = item.getMedia().getContentId();
      return new QueueItemInfo(queueId, queueItemId, trackId, streamUrl);
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Returns a subList view of a copy; with current index 3 of 10 tracks it holds indices 4 to 9,
   * and it is null when the item is last or not found.
   */
  public final List<TrackInfo> getNextTracks(long queueItemId) {
    TrackQueue queue = getQueue();
    Integer index = queue == null ? null : queue.indexOfQueueItem(queueItemId);
    if (index == null ) {
      return null;
    }

    List<TrackInfo> trackInfoList = queue.copyTracks();
    return index + 1 < trackInfoList.size() ?
        trackInfoList.subList(index + 1, trackInfoList.size()) :
        null;
  }

  public final List<TrackInfo> getPreviousTracks(long queueItemId) {
    TrackQueue queue = getQueue();
    Integer index = queue == null ? null : queue.indexOfQueueItem(queueItemId);
    if (index == null ) {
      return null;
    }

    // Gives an empty list when the item is first, where getNextTracks gives null for the last
    // item; callers check for both.
    return queue.copyTracks().subList(0, index);
  }

  /**
   * Gets the current TrackQueue from PlayerController.
   */
  public final TrackQueue getQueue() {
    return PlayerController.getInstance().getQueue();
  }

  /**
   * Gets the Cast remote media client, or null if no session is active.
   */
  public final RemoteMediaClient getRemoteSession() {
    CastContext castController = CastContext.getSharedInstance();
    if (castController == null) {
      return null;
    }
    CastSession castSession = castController.getSessionManager().getCurrentCastSession();
    if (castSession == null) {
      return null;
    }
    // Null here means no connected session, and every receiver call in this class checks for it.
    return castSession.getRemoteMediaClient();
  }

  private void detachRemoteListener() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }
    remote.unregisterCallback(this);
  }

  public final void detachRemoteListenerAsync() {
    // Cast's RemoteMediaClient is used from the main thread, hence the post.
    mainHandler.post(this::detachRemoteListener);
  }

  private void attachRemoteListener() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote == null) {
      return;
    }
    remote.registerCallback(this);
  }

  public final void attachRemoteListenerAsync() {
    // Same main-thread post as detachRemoteListenerAsync.
    mainHandler.post(this::attachRemoteListener);
  }

  /**
   * Fetches stream URLs for the owned tracks and hands them to the current queue.
   */
  public final void loadTracksAndFetchUrls(List<TrackInfo> tracks, final LoadCallback callback) {
    // Only owned tracks need URLs; with 20 tracks of which 3 are owned, one request for 3 ids goes
    // out.
    List<Long> trackIds = new ArrayList<>();
    for (TrackInfo track : tracks) {
      if (track.isOwned()) {
        trackIds.add(track.getTrackID());
      }
    }

    if (trackIds.size() == 0) {
      // With nothing to fetch, the callback runs at once on the calling thread.
      callback.onComplete(null);
      return;
    }

    AudioCache.getInstance().requestTrackUrls(trackIds, new AudioCache.TrackUrlsCallback() {
      @Override
      public void onTrackUrls(Map<Long, CollectionTrackURLInfo> urls, Throwable error) {
        // A failed or empty response still calls back, so callers go on with their receiver
        // operations.
        if (error != null || urls == null) {
          LOG.error("CastPlayer - failed to fetch track URLs...");
          callback.onComplete(error);
          return;
        }

        TrackQueue queue = getQueue();
        if (queue != null) {
          // URLs go to whichever queue is current when the response arrives, which may not be the
          // one the request was built from.
          queue.updateTrackURLs(urls);
        }
        LOG.error("CastPlayer - fetched", urls.size(), "track URLs...");
        callback.onComplete(null);
      }
    });
  }

  /**
   * Handles loop modes first: queue looping replays from index 0 and track looping restarts the
   * current track. Otherwise playback stops at the end of the queue or when queue.next() returns
   * true.
   */
  private void playNext() {
    LOG.info("CastPlayer - Player next track");
    TrackQueue queue = getQueue();
    if (queue == null) {
      clearRemoteMedia();
      return;
    }

    if (PlayerController.getInstance().isLoopingQueue()) {
      queue.reset();
      playFromStart(queue);
      return ;
    } else if (PlayerController.getInstance().isLoopingTrack()) {
      // seek the current track to start.
      seekToStart();
      return ;
    }


    if (queue.isAtEnd() || queue.next()) {
      LOG.verbose("CastPlayer - Playlist killing playback");
      queue.reset();

      stopRemote();

      return;
    }

    // When the queue reports a chapter move, the receiver is told to go to its next item.
    boolean attemptCastLoad = queue.seekNextChapter();
    if (attemptCastLoad) {
      clearRemoteMedia();
    }
  }

  private void playPrevious() {
    LOG.info("CastPlayer - Player previous track");
    TrackQueue queue = getQueue();
    if (queue != null) {
      // When handlePrevious returns true the current receiver track restarts at zero; without a
      // queue it always restarts.
      boolean attemptCastLoad = queue.handlePrevious();
      if (attemptCastLoad) {
        seekToStart();
      }
    } else {
      seekToStart();
    }
  }

  public void playFromStart(TrackQueue queue) {
    PlayerController controller = PlayerController.getInstance();
    // Position 0 and shouldPlay true, keeping the controller's current rate and loop state.
    this.playTracks(queue, new PlayerConstants.PlaybackState(0, controller.getPlaybackRate(),
        controller.getLoopState(), true));
  }

  public final void seekToStart() {
    LOG.info("CastPlayer - Player seeking current track to 0");

    seek(0);
  }

  public final void stopRemote() {
    // State and the track-change notice update at once, while the receiver stop and queue clear
    // wait for the main-thread post.
    this.state = PlayerConstants.PlayerState.STOPPED;
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      mainHandler.post(() -> clearRemoteQueue(remote));
    }
    PlayerController.getInstance().onTrackChanged();
  }

  public final void clearRemoteMedia() {
    RemoteMediaClient remote = getRemoteSession();
    if (remote != null) {
      // Moves the receiver to its next queue item.
      remote.queueNext(null);
    }
  }

  public static void clearRemoteQueue(RemoteMediaClient remote) {
    // Stops playback, then sends an empty item update.
    remote.stop();
    remote.queueUpdateItems(new MediaQueueItem[0], null);
  }

  public final int toRemoteLoopMode(PlayerConstants.LoopState loopState) {
    // ON maps to repeat all, ONE to repeat single, and every other value to repeat off.
    switch (loopState) {
      case ON:
        return MediaStatus.REPEAT_MODE_REPEAT_ALL;
      case ONE:
        return MediaStatus.REPEAT_MODE_REPEAT_SINGLE;
      default:
        return MediaStatus.REPEAT_MODE_REPEAT_OFF;
    }
  }

  public final void startPositionTimer() {
    if (positionTimer == null) {
      positionTimer = new Timer();
      // First run after one second, then every second; the timer thread only posts positionTick,
      // so the work runs on the main thread.
      positionTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          mainHandler.post(positionTick);
        }
      }, 1000, 1000);
    }
  }

  public final void stopPositionTimer() {
    if (positionTimer != null) {
      // Cancelling stops new posts, but a tick already posted can still run once.
      positionTimer.cancel();
      positionTimer = null;
    }
  }
}
