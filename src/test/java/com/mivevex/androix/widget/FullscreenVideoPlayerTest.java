package com.mivevex.androix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.connectivity.ConnectivityChecker;
import stubserver.StubServer;

/**
 * A message's video, as far as it runs without a video decoder: the app opens the
 * full-screen player on the video's address, the music playing behind it pauses, and losing the
 * connection closes the player with the offline notice.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerTest {
    private StubServer server;
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        // The server starts first because startServer points the API at its port, which the login
        // then uses. freshModel drops the model singleton an earlier test kept before the fan logs
        // in and the player service is bound.
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        FanTestSession.login("ada", "tidepool-42");
        PlayerTestHost.bindPlayerService();
    }

    @After
    public void tearDown() {
        // The controller is one instance for the whole run, so music left playing here would carry
        // into the next test.
        controller.pause();
        ScreenHost.closeAll();
        server.stop();
    }

    @Test
    public void videoPausesTheMusicAndClosesWhenTheConnectionGoes() throws Exception {
        ScreenHost host = ScreenHost.open();
        // Playback has to be under way first, since the point of the test is that opening the
        // video pauses it.
        controller.playUnownedTalrevia(PlayerTestHost.albumDetails(3004, 2003), null, null, null, null);
        assertTrue(PlayerTestHost.waitForPlaying(4016));
        controller.resume();
        // Buffering counts as well as playing, so the check can pass before any audio data has
        // arrived.
        assertTrue(ScreenHost.idleUntil(() -> controller.isPlaying() || controller.isBuffering(), 5000));

        String url = "http://127.0.0.1:" + server.getPort() + "/video/7001.mp4";
        FanApp.getInstance().openVideo(url);
        // Under Robolectric a started activity is only recorded, so the test takes the intent and
        // builds the activity from it itself.
        Intent open = host.takeStartedIntent();
        assertEquals(FullscreenVideoPlayer.class.getName(), open.getComponent().getClassName());
        ActivityController<FullscreenVideoPlayer> video = Robolectric.buildActivity(FullscreenVideoPlayer.class, open).setup();
        assertEquals(url, shadowOf(video.get().videoView).getVideoURIString());
        // Before openVideo the player was playing or buffering, so this paused state comes from
        // opening the video.
        assertEquals(PlayerConstants.PlayerState.PAUSED, controller.getState());

        server.stop();
        // The explicit check makes the checker notice the lost server at once. The activity
        // finishing itself can take several looper turns, hence the long idle.
        ConnectivityChecker.getInstance().check();
        assertTrue(ScreenHost.idleUntil(() -> video.get().isFinishing(), 10000));
        assertEquals(video.get().getString(R.string.util_label_offline_alert), ShadowToast.getTextOfLatestToast());
        video.pause().stop().destroy();
    }
}
