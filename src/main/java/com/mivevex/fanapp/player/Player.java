package com.mivevex.fanapp.player;

import app.player.queue.TrackQueue;

/**
 * A place audio plays: the device (LocalPlayer) or a Cast receiver (CastPlayer). PlayerController
 * drives the active one. Positions are in seconds.
 */
public interface Player {

    enum PlayerType {
        LOCAL,
        CAST
    }

    void activate();

    void deactivate();

    /**
     * Plays the queue from its start track with the given position, rate and loop.
     */
    void playTracks(TrackQueue queue, PlayerConstants.PlaybackState playbackState);

    boolean isPlayingQueue(long queueId);

    boolean isPlaying();

    boolean isPaused();

    boolean isStopped();

    boolean isBuffering();

    /**
     * The controller's queue changed.
     */
    void queueUpdated();

    void resume();

    void pause();

    void stop();

    void seek(float seconds);

    void nextTrack();

    void backTrack();

    void setPlaybackRate(float rate);

    float getCurrentPosition();

    /**
     * Seconds of the current track available to play.
     */
    float getAvailableDuration();

    void setLoop(PlayerConstants.LoopState loopState);

    PlayerType getPlayerType();

    PlayerConstants.PlayerState getState();

    /**
     * A queue built from what the player already plays, when the app has none; null if it can't.
     */
    TrackQueue backfillQueue();

    /**
     * The controller took the backfilled queue.
     */
    void backfilledQueue();
}
