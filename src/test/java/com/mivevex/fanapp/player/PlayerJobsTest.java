package com.mivevex.fanapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.framework.CastState;
import com.mivevex.androix.cast.CastController;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import app.player.cache.LocalPlayer;
import stubserver.StubServer;

/**
 * Player jobs against the stand-in: an album the fan doesn't own streams on the
 * local player, next/remove/restore move through its queue, complete plays are counted toward the
 * play limit, and with no Cast device playback stays on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private StubServer server;
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        FanTestSession.login("ada", "tidepool-42");
        PlayerTestHost.bindPlayerService();
    }

    @After
    public void tearDown() {
        controller.pause();
        server.stop();
    }

    private void playCrossing() throws Exception {
        UnownedTalreviaDetails crossing = PlayerTestHost.albumDetails(3004, 2003);
        controller.playUnownedTalrevia(crossing, null, null, null, null);
        assertTrue("the first track should play", PlayerTestHost.waitForPlaying(4016));
    }

    @Test
    public void streamsAnAlbumMovesOnEditsAndRestoresTheQueue() throws Exception {
        playCrossing();
        assertTrue(controller.isLocal());
        assertEquals(Arrays.asList(4016L, 4017L), controller.getQueue().getTrackIds());

        controller.nextTrack();
        assertTrue("next moves to the second track", PlayerTestHost.waitForPlaying(4017));

        controller.removeTrackAt(0);
        assertEquals(Arrays.asList(4017L), controller.getQueue().getTrackIds());
        assertEquals(4017, controller.getCurrentTrack().getTrackID());

        // the state file written after each change brings the queue back on the next start
        controller.persistState();
        controller.persistenceExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        controller.queue = null;
        controller.loadCachedState();
        assertEquals(Arrays.asList(4017L), controller.getQueue().getTrackIds());
        assertEquals(4017, controller.getQueue().getStartTrack().getTrackID());
    }

    @Test
    public void countsCompletePlaysOfAnUnownedTrack() throws Exception {
        List<Object> events = new ArrayList<>();
        Observer observer = (o, event) -> {
            if (event instanceof PlayerEvents.TrackIdEvent) {
                events.add(((PlayerEvents.TrackIdEvent) event).getTrackId());
            }
        };
        PlayerEvents.getInstance().getObservable().addObserver(observer);
        try {
            playCrossing();
            LocalPlayer player = (LocalPlayer) controller.localPlayer;
            for (int play = 1; play <= 2; play++) {
                // the progress timer's ticks: a tenth in, then near the end of the 19 s track
                player.position = 5f;
                controller.notifyStateChanged();
                assertEquals("a partial play isn't counted", play - 1, events.size());
                player.position = 18.5f;
                controller.notifyStateChanged();
                assertEquals(play, events.size());
                // the fan plays it again
                playCrossing();
            }
            assertEquals(Arrays.asList(4016L, 4016L), events);
        } finally {
            PlayerEvents.getInstance().getObservable().deleteObserver(observer);
        }
        // two complete plays: the last free one is next, and the count is kept in the database
        assertTrue(ModelController.getInstance().getDownloadStatus(4016).isMedium());
        PlayerTestHost.awaitSerialTasks();
        FanTestSession.freshModel();
        assertTrue(ModelController.getInstance().getDownloadStatus(4016).isMedium());
        assertFalse(ModelController.getInstance().getDownloadStatus(4017).isMedium());
    }

    @Test
    public void withNoCastDevicePlaybackStaysOnTheDevice() throws Exception {
        CastController cast = CastController.getInstance();
        assertEquals(CastState.NO_DEVICES_AVAILABLE, cast.getCastState());
        playCrossing();
        assertFalse(controller.isCastActive());
        assertFalse(controller.isCasting());
        assertTrue(controller.currentPlayer instanceof LocalPlayer);
    }
}
