package com.mivevex.fanapp.player;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test host: Robolectric's audio track counts whatever is written as played at once, so a track
 * would end as soon as it starts and a pause would come too late. Here the track plays out at
 * eight times a device's pace while it is playing, and stands still while paused.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    private static final int PACE = 8;

    @RealObject
    private AudioTrack track;
    private long playedNanos;
    private long playingSince = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (playingSince < 0) {
            playingSince = System.nanoTime();
        }
    }

    @Implementation
    protected void pause() {
        standStill();
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    protected void stop() {
        standStill();
        Shadow.directlyOn(track, AudioTrack.class, "stop");
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedNanos = 0;
        if (playingSince >= 0) {
            playingSince = System.nanoTime();
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long nanos = playedNanos + (playingSince < 0 ? 0 : System.nanoTime() - playingSince);
        long frames = nanos / 1000 * PACE * track.getSampleRate() / 1000000L;
        return (int) Math.min(frames, super.getPlaybackHeadPosition());
    }

    private void standStill() {
        if (playingSince >= 0) {
            playedNanos += System.nanoTime() - playingSince;
            playingSince = -1;
        }
    }
}
