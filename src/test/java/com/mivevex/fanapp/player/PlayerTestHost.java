package com.mivevex.fanapp.player;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;

import com.mivevex.androix.player.PlayerService;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.util.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import app.fan.collect.TalreviaApi;

/**
 * Test plumbing for the player: the system's part in binding PlayerService (Robolectric hands a
 * bound connection no binder of its own), a server album to play, and waiting for the player.
 */
public final class PlayerTestHost {

    private PlayerTestHost() {}

    /**
     * Creates PlayerService and hands its binder to every bindService, as the system would. Also
     * turns animations off, as on a test device, and shortens Robolectric's frames: it moves the
     * clock for every frame drawn, which would run the player on.
     */
    public static void bindPlayerService() throws ReflectiveOperationException {
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0);
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(null));
    }

    /** Drops a queue left by an earlier test (the controller is one per process). */
    public static void resetPlayer() {
        PlayerController controller = PlayerController.getInstance();
        controller.queue = null;
        controller.originalQueue = null;
        controller.shuffleEnabled = false;
    }

    /** The album page's data, from the stand-in server. */
    public static UnownedTalreviaDetails albumDetails(long albumId, long bandId) throws Exception {
        return FanTestSession.offMain(() -> TalreviaApi.getInstance().getTalreviaDetails("a", albumId, bandId).call());
    }

    /** Waits for the model's writes queued on AsyncTask's serial executor (play counts, resume points). */
    public static void awaitSerialTasks() throws Exception {
        AsyncTask.SERIAL_EXECUTOR.submit(() -> null).get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until the player reports the track (for a radio show, the show)
     * playing; false on time-out. The player then is paused where it is: the test's audio track
     * (PacedAudioTrack) plays at eight times a device's pace, so a playing track soon runs out.
     */
    public static boolean waitForPlaying(long trackId) throws InterruptedException {
        PlayerController controller = PlayerController.getInstance();
        boolean[] playing = new boolean[1];
        Observer observer = (observable, event) -> {
            TrackInfo track = controller.getActiveTrack();
            if (!playing[0] && controller.getState() == PlayerConstants.PlayerState.PLAYING
                    && track != null && track.getTrackID() == trackId) {
                playing[0] = true;
                controller.pause();
            }
        };
        PlayerEvents.getInstance().getObservable().addObserver(observer);
        try {
            observer.update(null, null);
            long end = System.currentTimeMillis() + 15000;
            while (!playing[0] && System.currentTimeMillis() < end) {
                // the player's thread waits on the (paused) system clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(5);
            }
            return playing[0];
        } finally {
            PlayerEvents.getInstance().getObservable().deleteObserver(observer);
        }
    }
}
