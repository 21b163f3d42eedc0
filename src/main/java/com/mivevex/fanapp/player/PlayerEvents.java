/*
 * Acts as a single shared hub that passes player notifications to observers and turns player state
 * and track changes into play statistics. notifyStateChanged and notifyTrackChanged first notify
 * observers with a NotificationType, then run handleStateChanged or handleTrackChanged. Those
 * handlers read the current track, state and position from PlayerController and its queue. Both
 * handlers share one PlayStats instance: handleTrackChanged resets its flags and draws a fresh
 * play id, and handleStateChanged sets flags so each partial, thirty-second and complete stat is
 * reported at most once per play id. StatNames maps a track type and StatType to the event name
 * passed to StatsController.recordPlay.
 */
package com.mivevex.fanapp.player;

import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants.PlayerState;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;
import app.player.queue.TrackQueue;
import app.stats.StatsController;

/** Notification to track/state events.*/
public class PlayerEvents {
  public static final BCLog LOG = BCLog.dataLog;

  /**
   * Created when the class loads; getInstance returns this same object, so callers that use it
   * share one observable and one playStats.
   */
  public static final PlayerEvents INSTANCE = new PlayerEvents();

  public static PlayerEvents getInstance() {
    return INSTANCE;
  }

  /**
   * Read and written by both handlers: handleTrackChanged resets most fields, and
   * handleStateChanged uses them to avoid reporting the same threshold twice.
   */
  public final PlayStats playStats = new PlayStats();

  public enum NotificationType {
    STATE_CHANGED,
    TRACK_CHANGED,
    QUEUE_CHANGED
  }

  /**
   * Payload sent by notifyTrackPlayed, so observers can tell a per-track event apart from the
   * NotificationType values they also receive.
   */
  public static class TrackIdEvent {
    public final long trackId;

    /**
     * Takes a boxed Long and unboxes it into the primitive field, so passing null throws
     * NullPointerException; notifyTrackPlayed passes a primitive long, which autoboxes.
     */
    public TrackIdEvent(Long trackId) {
      this.trackId = trackId;
    }

    public long getTrackId() {
      return trackId;
    }
  }

  /**
   * Observers will be notified with either a {@link NotificationType} or a
   * {@link TrackIdEvent}.
   */
  public final NamedObservable observable = new NamedObservable(
      "PlayerStateNotification.observable");

  /**
   * Gets the underlying observable object so other classes can attach observers
   * for notifications. Observers will be notified with various event data
   * objects that will either be a {@link NotificationType} enum or a
   * {@link TrackIdEvent}.
   */
  public NamedObservable getObservable() {
    return observable;
  }

  /**
   * Called from handleStateChanged when an unowned track reaches the threshold matching
   * DownloadStatus.statusPrefix.
   */
  public void notifyTrackPlayed(long trackId) {
    observable.notifyObservers(new TrackIdEvent(trackId));
  }

  /**
   * Unlike state and track changes, a queue change produces no stats here; only observers receive
   * it.
   */
  public void notifyQueueChanged() {
    observable.notifyObservers(NotificationType.QUEUE_CHANGED);
    onQueueChanged();
  }

  public final void onQueueChanged() {
  }

  /**
   * Observers are notified before the stats run, so during the callback playStats still reflects
   * the previous state.
   */
  public void notifyStateChanged() {
    observable.notifyObservers(NotificationType.STATE_CHANGED);
    handleStateChanged();
  }

  public static class PlayStats {
    public Long playId; // random play id, renewed for every track change
    public boolean streaming;
    /**
     * Set by handleTrackChanged when a streamed track starts; null means no initial buffering is
     * being timed.
     */
    public Long bufferStartMillis;
    public boolean partialReported;
    public boolean completeReported;
    public boolean thirtySecReported;
    /**
     * Highest played position already sent as a stream-end stat for the current play; the
     * thirty-second checks treat positions as seconds.
     */
    public float lastPosition;
    /**
     * State seen at the end of the previous handler call; used to tell whether a pause followed
     * active playback.
     */
    public PlayerState lastState;
    public Long radioShowId;
    /**
     * Separate id for the whole radio show, renewed only when the show id changes, not on every
     * chapter.
     */
    public Long radioPlayId;
    public boolean radioPartialReported;
    public boolean radioCompleteReported;
    public boolean unownedPartialRecorded;
    public boolean unownedCompleteRecorded;
    /**
     * Limits the unowned-play flag reset on a scrub back to once per track change.
     */
    public boolean scrubReset;
    public TrackInfo trackInfo; // track info for currently playing track

    public PlayStats() {
      // The cast truncates, giving an id in 0 to 999999999; for example Math.random() of 0.5 gives
      // 500000000.
      playId = (long) (Math.random() * 1000000000L);
    }
  }

  /**
   * As with state changes, observers hear TRACK_CHANGED before playStats is reset for the new
   * track.
   */
  public void notifyTrackChanged() {
    observable.notifyObservers(NotificationType.TRACK_CHANGED);
    handleTrackChanged();
  }

  public final void handleStateChanged() {
    LOG.debug("PlayerStateNotification - state changed");
    PlayerController controller = PlayerController.getInstance();
    TrackQueue queue = controller.getQueue();
    TrackInfo track = (queue == null) ? null : queue.getCurrentTrack();
    // Returning here also skips the lastState update at the end, so the next call compares against
    // an older state.
    if (queue == null || track == null) {
      LOG.debug(
          "PlayerStateNotification - state changed with no available TrackInfo, "
              + "ignoring");
      return;
    }

    ModelController modelController = ModelController.getInstance();
    StatsController statsController = StatsController.getInstance();

    PlayerState state = controller.getState();
    // SEEKING counts as playing, so it ends the initial-buffer timer and counts as active for
    // stream-end and progress logic.
    boolean playing = state == PlayerState.PLAYING
        || state == PlayerState.SEEKING;
    boolean paused = state == PlayerState.PAUSED;
    boolean buffering = state == PlayerState.BUFFERING;
    boolean active = playing || buffering;
    TrackInfo.TrackType trackType = track.getTrackType();
    float position = controller.getCurrentPosition();
    float trackDuration = track.getDuration();
    // Counted as a stream when casting or when the queue reports the current track as not cached;
    // the result only labels stats as stream or local.
    boolean streaming = controller.isCastActive()
        || queue.isCurrentTrackNotCached();
    String playSource = streaming ? "stream" : "local"; // used for stats

    // Report on buffering.
    if (playStats.bufferStartMillis != null && playing) {
      // When done buffering the initial audio for this track, report the total
      // time spent initially buffering.
      long bufferDuration = System.currentTimeMillis() -
          playStats.bufferStartMillis;
      // For example, a start of 1000 ms and a current time of 3500 ms record 2.5 s.
      float bufferDurationSec = bufferDuration / 1000f;
      LOG.debug("PlayerStateNotification - player finished initial buffering: "
          + bufferDurationSec + "s");
      statsController.recordDuration("stream_buffer_duration",
          bufferDurationSec);
      // Clearing the timer reports initial buffering once per track, and setting streaming makes
      // later BUFFERING states count as stalls.
      playStats.bufferStartMillis = null;
      playStats.streaming = true;
    } else if (playStats.streaming && buffering) {
      // Report stalls that happen while streaming.
      if (!track.isOwned()) {
        LOG.debug("PlayerStateNotification - streaming stalled");
        statsController.recordEvent("stream_stall");
      }
      // Clearing the flag means repeated BUFFERING calls during one stall record a single event;
      // stalls are only recorded for tracks that are not owned.
      playStats.streaming = false;
    } else if (!playStats.streaming && playing) {
      // Returning to playing after a stall arms stall detection again.
      playStats.streaming = true;
    }

    // calculate position, duration and stats
    TrackInfo radioChapterTrack = null;
    float playedPosition = 0; // position within the played track
    float playedDuration = 0; // duration of the played track
    float playedProgress = 0; // progress of the played track
    float showProgress = 0; // radio show progress
    // For radio, position is the place in the whole show; the chapter at that position becomes the
    // played track, and with no chapter found the code falls through to whole-track numbers.
    if (track.isRadio()) {
      radioChapterTrack = track.getChapterTrackInfo(position);
      if (radioChapterTrack != null) {
        showProgress = position / trackDuration;
        TrackMetadata.Chapter radioMetadata = radioChapterTrack.getChapterMetadata();
        // Chapter position is measured from the chapter's timecode inside the show. For example,
        // show position 1250 s with timecode 1200 s and chapter duration 300 s gives playedPosition =
        // 50 and playedProgress ≈ 0.17.
        playedPosition = position - radioMetadata.getTimecode();
        playedDuration = radioChapterTrack.getDuration();
        playedProgress = playedPosition / playedDuration;
        // Out-of-range values are only logged; the stats below still use them.
        if (playedPosition < 0 || playedPosition > playedDuration) {
          LOG.warn(
              "StatsController: bug in computing track time or duration for radio",
              playedPosition, playedDuration,
              track.getTrackID(),radioMetadata.getShowID());
        }
        LOG.debug("PlayerStateNotification - radio track:",
            radioChapterTrack.getTrackID(), "position:", playedPosition,
            "duration:", playedDuration);
        LOG.debug("PlayerStateNotification - radio show:",
            radioMetadata.getShowID(), "show track:", track.getTrackID(),
            "position:", position, "duration:", trackDuration);
      }
    }
    // Also covers radio tracks that have no chapter at the current position.
    if (radioChapterTrack == null) {
      // normal track play
      playedPosition = position;
      playedDuration = trackDuration;
      // Float division: with zero duration, a positive position gives Infinity, which passes every
      // progress threshold, and a zero position gives NaN, which passes none.
      playedProgress = position / trackDuration;
      LOG.debug("PlayerStateNotification - track: ", track.getTrackID(),
          "position: ", position, "duration:", trackDuration);
    }
    // Radio stats are filed under the chapter's id, while progress and show stats below use the
    // show track.
    long playedTrackId = radioChapterTrack != null ? radioChapterTrack
        .getTrackID() : track.getTrackID();

    // Taken from the previous call, so it describes the state before this change.
    boolean wasActive = playStats.lastState == PlayerState.PLAYING
        || playStats.lastState == PlayerState.SEEKING
        || playStats.lastState == PlayerState.BUFFERING;
    // report stream end
    if (playedPosition > 30 && paused && wasActive
        && playedPosition > playStats.lastPosition) {
      // Stream end needs a pause after active play past 30 s and a position beyond the last
      // report, so pausing twice at 40 s records once and pausing again at 55 s records again with
      // 55.
      playStats.lastPosition = playedPosition;
      String streamEndStatName = StatNames.getStat(trackType,
          StatType.STREAM_END);
      statsController.recordPlay(playedTrackId, playStats.playId,
          playStats.lastPosition, playSource, streamEndStatName,
          track.getServerPlaylistID());
      LOG.debug("PlayerStateNotification - stream end for: ",
          track.getTrackID(), "position: ", playedPosition, "duration:", playedDuration);
    }

    // report partial, thirty second, or full play
    if (!playStats.partialReported && playedProgress > 0.1f) {
      // The three thresholds form an else-if chain, so one call reports at most one; a jump to 95%
      // reports partial now, and the thirty-second and complete stats on later calls that still
      // meet their conditions.
      playStats.partialReported = true;
      String partialStatName = StatNames
          .getStat(trackType, StatType.PARTIAL);
      // Partial and thirty-second plays send a null duration, complete sends playedDuration, and
      // stream end sends lastPosition.
      statsController.recordPlay(playedTrackId, playStats.playId, null,
          playSource, partialStatName, track.getServerPlaylistID());
      // Local play counts are bumped only for non-chapter plays, when partial progress is first
      // reached.
      if (radioChapterTrack == null) {
        modelController.bumpPlayStats(track.getTrackID(), track.getTalreviaID(),
            track.getTalreviaType());
      }
      LOG.debug("PlayerStateNotification - partial play for: ",
          track.getTrackID(), "position: ", playedPosition, "duration:", playedDuration);
    } else if (!playStats.thirtySecReported
        && playedPosition > 30) {
      playStats.thirtySecReported = true;
      String thirtyStatName = StatNames
          .getStat(trackType, StatType.THIRTY_SEC);
      statsController.recordPlay(playedTrackId, playStats.playId, null,
          playSource, thirtyStatName, track.getServerPlaylistID());
      LOG.debug("PlayerStateNotification - 30 second play for: ",
          track.getTrackID(), "position: ", playedPosition, "duration:", playedDuration);
    } else if (!playStats.completeReported
        && playedProgress > 0.9f) {
      playStats.completeReported = true;
      String completeStatName = StatNames
          .getStat(trackType, StatType.COMPLETE);
      statsController.recordPlay(playedTrackId, playStats.playId,
          playedDuration, playSource, completeStatName, track.getServerPlaylistID());
      LOG.debug("PlayerStateNotification - complete play for: ",
          track.getTrackID(), "position: ", playedPosition, "duration:", playedDuration);
    }

    // record stats for radio shows as well
    if (radioChapterTrack != null && playStats.radioPlayId != null) {
      // radioPlayId is set only after handleTrackChanged has seen a chapter; show progress uses
      // the whole-show position and its own flags, and again at most one report is made per call.
      if (!playStats.radioPartialReported
          && showProgress > 0.1f) {
        playStats.radioPartialReported = true;
        statsController.recordPlay(track.getTrackID(), playStats.radioPlayId,
            null,
            playSource, "play_partial_bcweekly", track.getServerPlaylistID());
        LOG.debug("PlayerStateNotification - partial radio play for: ",
            track.getTrackID(), "position: ", position, "duration:", trackDuration);
      } else if (!playStats.radioCompleteReported && showProgress > 0.9f) {
        playStats.radioCompleteReported = true;
        statsController.recordPlay(track.getTrackID(), playStats.radioPlayId,
            null,
            playSource, "play_complete_bcweekly", track.getServerPlaylistID());
        LOG.debug("PlayerStateNotification - complete radio play for: ",
            track.getTrackID(), "position: ", position, "duration:", trackDuration);
      }
    }

    // Progress is saved only for radio or owned tracks while playing or buffering; Math.round
    // turns positions under 0.5 into 0, so those are skipped.
    if ((track.isRadio() || track.isOwned()) && active && Math.round(position) > 0) {
      long owningTalreviaId;
      String owningTalreviaType;
      long owningId;
      // A chapter play is keyed by the show id with type "w", and owningId is the show track
      // rather than the chapter.
      if (radioChapterTrack != null) {
        owningTalreviaId = radioChapterTrack.getChapterMetadata().getShowID();
        owningId = track.getTrackID();
        owningTalreviaType = "w";
        trackDuration = track.getDuration();
      } else {
        Long playlistID = track.getPlaylistID();
        Long albumId = track.getAlbumID();
        // An owned playlist takes precedence over an owned talrevia. Without either id, progress is
        // keyed to the track itself.
        if (track.isOwnedPlaylist() && playlistID != null) {
          owningTalreviaId = playlistID;
          owningTalreviaType = "q";
        } else if (track.isOwnedTalrevia() && albumId != null) {
          owningTalreviaId = albumId;
          owningTalreviaType = "a";
        } else {
          owningTalreviaId = track.getTrackID();
          owningTalreviaType = "t";
        }
        owningId = track.getTrackID();
        trackDuration = track.getDuration();
      }
      // Receives the raw show or track position, not the chapter-relative playedPosition.
      modelController.recordPlayProgress(owningTalreviaType,
          owningTalreviaId, owningId, trackDuration, position);
    }

    // Stats for unowned plays
    if (modelController.isUnownedTrack(track)) {
      // Uses >= where the thresholds above use >, so exactly 10% or 90% counts here.
      if (!playStats.unownedPartialRecorded && playedProgress >= 0.1f) {
        playStats.unownedPartialRecorded = true;
        modelController.startStatUpdate(track.getTalreviaType(),
            track.getTalreviaID(), track.getTrackID(), "p");
        LOG.debug("PlayerStateNotification - recording partial unowned play",
            track.getTalreviaType(), track.getTalreviaID(), track.getTrackID());
        // statusPrefix decides which threshold, "p" or "c", also fires a TrackIdEvent to
        // observers.
        if (ModelController.DownloadStatus.statusPrefix.equals("p")){
          notifyTrackPlayed(track.getTrackID());
        }
      } else if (!playStats.unownedCompleteRecorded && playedProgress >= 0.9f) {
        playStats.unownedCompleteRecorded = true;
        modelController.startStatUpdate(track.getTalreviaType(),
            track.getTalreviaID(), track.getTrackID(), "c");
        LOG.debug("PlayerStateNotification - recording complete unowned play",
            track.getTalreviaType(), track.getTalreviaID(), track.getTrackID());
        if (ModelController.DownloadStatus.statusPrefix.equals("c")){
          notifyTrackPlayed(track.getTrackID());
        }
      }

      // Any prefix other than "c" checks the partial flag.
      boolean trackRecorded =
             ModelController.DownloadStatus.statusPrefix.equals("c")
             ? playStats.unownedCompleteRecorded
             : playStats.unownedPartialRecorded;
      if (trackRecorded
          && position < 2
          && !playStats.scrubReset) {
        // After a recorded play, a position under 2 is treated as a scrub back to the start;
        // clearing both flags lets this track record again, and scrubReset stops a second reset
        // until the next track change.
        playStats.unownedPartialRecorded = playStats.unownedCompleteRecorded = false;
        playStats.scrubReset = true;
        LOG.debug(
            "PlayerStateNotification.generateStats: detected a scrub back to beginning after a completed play for track",
            track.getTrackID());

        PlayerController currentController = PlayerController.getInstance();
        // Pausing and the play-limit notice happen only for local playback when the track's
        // download status reports isHigh.
        if (currentController.isLocal()
            && ModelController.getInstance().getDownloadStatus(track.getTrackID()).isHigh()) {

          currentController.pause();
          currentController.notifyPlayLimit(track);
        }
      }
    }

    // Saved last so the next call's wasActive refers to this call's state.
    playStats.lastState = state;
  }

  public final void handleTrackChanged() {
    LOG.debug("PlayerStateNotification - track changed");
    PlayerController controller = PlayerController.getInstance();
    PlayerState state = controller.getState();
    TrackQueue queue = controller.getQueue();
    TrackInfo track = (queue == null) ? null : queue.getCurrentTrack();
    if (queue == null || track == null) {
      LOG.debug(
          "PlayerStateNotification - track changed with no available TrackInfo, "
              + "ignoring");
      return;
    }

    ModelController modelController = ModelController.getInstance();
    StatsController statsController = StatsController.getInstance();

    TrackInfo.TrackType trackType = track.getTrackType();
    boolean streaming = controller.isCastActive()
        || queue.isCurrentTrackNotCached();
    String playSource = streaming ? "stream" : "local"; // used for stats

    // Radio show fields are not reset here; they persist across chapters and are replaced only
    // when a new show id is seen below.
    playStats.playId = (long) (Math.random() * 1000000000L);
    playStats.partialReported = false;
    playStats.completeReported = false;
    playStats.thirtySecReported = false;
    // Starting lastState from the current state means the first state change after a track change
    // compares against this state.
    playStats.lastState = state;
    playStats.lastPosition = 0;
    playStats.streaming = false;
    playStats.trackInfo = track;
    // The timer starts only for a streamed track that is not stopped and has no timer running; a
    // timer left from a track that never reached playing is kept with its old start time.
    if (state != PlayerState.STOPPED && playStats.bufferStartMillis == null
        && streaming) {
      playStats.bufferStartMillis = System.currentTimeMillis();
    }
    playStats.unownedPartialRecorded = false;
    playStats.unownedCompleteRecorded = false;
    playStats.scrubReset = false;
    String eventName = null;
    TrackInfo radioChapterTrack = null;
    // Returns after playStats has already been reset, but before any play is recorded.
    if (trackType == null) {
      LOG.warn("PlayerStateNotification - missing track type for track "
          + track.getTrackID());
      return;
    }
    // UNOWNED_PLAYLIST and any type without a case here leave eventName null, and recordPlay is
    // still called with it.
    switch (trackType) {
      case OWNED_TALREVIA:
        eventName = streaming ? "play_streaming" : "play_cached";
        break;
      case UNOWNED_TALREVIA:
        statsController.recordEvent("limited_talrevia_play");
        // Unowned talrevia plays always start an "s" stat update; unowned playlist plays start one
        // only when isUnownedTrack agrees.
        modelController.startStatUpdate(track.getTalreviaType(),
            track.getTalreviaID(), track.getTrackID(), "s");
        eventName = "play_limited_talrevia";
        break;
      case UNOWNED_PLAYLIST:
        if (modelController.isUnownedTrack(track)) {
          modelController.startStatUpdate(track.getTalreviaType(),
              track.getTalreviaID(), track.getTrackID(), "s");
        }
        // still record the play even if unowned
        break;
      case RADIO:
        // The chapter is taken at the position when the track changes, which decides which chapter
        // id the start event is filed under.
        radioChapterTrack = track.getChapterTrackInfo(controller
            .getCurrentPosition());
        eventName = "play_bcweekly";
        break;
      case FAN_PROFILE:
        statsController.recordEvent("fan_collection_play");
        eventName = "play_fan_collection";
        break;
      case FEED:
        TrackMetadata trackMetadata = track.getMetadata();
        if (trackMetadata != null && trackMetadata.getStatName() != null) {
          statsController.recordEvent(trackMetadata.getStatName());
        }
        eventName = "play_feed";
        break;
    }

    LOG.info("PlayerStateNotification - eventName", eventName, "for track",
        track.getTrackID());
    // Both branches share playStats.playId, so later threshold stats from handleStateChanged match
    // this start event.
    if (radioChapterTrack == null) {
      statsController.recordPlay(track.getTrackID(), playStats.playId, null,
          playSource, eventName, track.getServerPlaylistID());
    } else {
      statsController.recordPlay(radioChapterTrack.getTrackID(),
          playStats.playId, null, playSource, eventName, track.getServerPlaylistID());
      TrackMetadata.Chapter radioMetadata = radioChapterTrack
          .getChapterMetadata();
      // A new show play id is drawn only when the show id differs, so moving between chapters of
      // one show keeps radioPlayId and its partial and complete flags.
      if (playStats.radioShowId == null
          || playStats.radioShowId != radioMetadata.getShowID()) {
        // this is a new radio show play
        playStats.radioShowId = radioMetadata.getShowID();
        playStats.radioPlayId = (long) (Math.random() * 1000000000L);
        playStats.radioPartialReported = false;
        playStats.radioCompleteReported = false;
        LOG.debug(
            "PlayerStateNotification - recording a radio show play for "
                + playStats.radioShowId);
        // Besides the chapter event, the show itself gets one start event under the show track id
        // and radioPlayId.
        statsController.recordPlay(track.getTrackID(), playStats.radioPlayId,
            null, playSource, "play_bcweekly", track.getServerPlaylistID());
      }
    }
  }

  /**
   * Each entry holds the four event names for one track type, in StatType order, keyed by a
   * numeric id.
   */
  public enum StatNames {
    OWNED_TALREVIA(0, "play_stream_end_collection", "play_partial_collection",
        "play_thirty_sec_collection",
        "play_complete_collection"),
    UNOWNED_TALREVIA(1, "play_stream_end_limited_talrevia",
        "play_partial_limited_talrevia",
        "play_thirty_sec_limited_talrevia", "play_complete_limited_talrevia"),
    FEED(2, "play_stream_end_feed", "play_partial_feed",
        "play_thirty_sec_feed", "play_complete_feed"),
    RADIO(3, "play_stream_end_bcweekly", "play_partial_bcweekly",
        "play_thirty_sec_bcweekly", "play_complete_bcweekly"),
    FAN_PROFILE(5, "play_stream_end_fan_collection",
        "play_partial_fan_collection",
        "play_thirty_sec_fan_collection", "play_complete_fan_collection"),

    OWNED_PLAYLIST(6, "play_stream_end_playlist",
        "play_partial_playlist",
        "play_thirty_sec_playlist", "play_complete_playlist"),
    UNOWNED_PLAYLIST(7, "play_stream_end_playlist",
        "play_partial_playlist",
        "play_thirty_sec_playlist", "play_complete_playlist");

    /**
     * Compared with TrackType.getValue() in getStat; entry order does not matter.
     */
    final int id;
    final String streamEndStat;
    final String partialStat;
    final String thirtySecStat;
    final String completeStat;

    StatNames(int id, String streamEndStat, String partialStat, String thirtySecStat,
        String completeStat) {
      this.id = id;
      this.streamEndStat = streamEndStat;
      this.partialStat = partialStat;
      this.thirtySecStat = thirtySecStat;
      this.completeStat = completeStat;
    }

    /**
     * Matches on TrackType.getValue(), not on the enum name. No entry has id 4, so that value or
     * any unknown value falls back to the OWNED_TALREVIA names. Owned and unowned playlists share
     * one set of names.
     */
    public static String getStat(TrackInfo.TrackType trackType,
        StatType statType) {
      for (StatNames n : StatNames.values()) {
        if (trackType != null && n.id == trackType.getValue()) {
          return n.getStatFor(statType);
        }
      }
      return OWNED_TALREVIA.getStatFor(statType);
    }

    /**
     * A null statType would make the switch throw NullPointerException.
     */
    private String getStatFor(StatType statType) {
      switch (statType) {
        case STREAM_END:
          return streamEndStat;
        case PARTIAL:
          return partialStat;
        case THIRTY_SEC:
          return thirtySecStat;
        case COMPLETE:
          return completeStat;
      }
      // Reached only for a StatType value that has no case above.
      return null;
    }
  }

  /**
   * Each value picks one of the four names held by a StatNames entry.
   */
  public enum StatType {
    STREAM_END, PARTIAL, THIRTY_SEC, COMPLETE,
  }
}
