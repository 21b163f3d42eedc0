/*
 * Checks PlayerController's limit on tracks the fan doesn't own, seeding play counts through
 * startStatUpdate instead of playing the tracks. A recording callback notes each track ID passed
 * to it. The controller holds the callback only through a WeakReference, so the test keeps the
 * lambda in a final field for as long as the test object lives. After the counts are written,
 * freshModel reloads the model to show that they persist. The last test swaps in the app's own
 * callback and reads the dialog it shows.
 */
package com.mivevex.fanapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.player.queue.TrackQueue;
import stubserver.StubServer;

/**
 * The play limit on tracks the fan doesn't own: three complete plays are free, the third start
 * warns, the fourth start is refused and leaves the playing queue alone; partial plays, owned and
 * radio tracks don't count. The warning is the app's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLimitTest {
    private StubServer server;
    /**
     * The controller is one per process, so setUp clears any queue left by an earlier test through
     * resetPlayer.
     */
    private final PlayerController controller = PlayerController.getInstance();
    private final List<Long> limited = new ArrayList<>();
    /**
     * Every warning or refusal appends the track ID, so limited.size() counts both kinds.
     */
    private final PlayerController.PlayLimitCallback callback = track -> limited.add(track.getTrackID());

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        PlayerTestHost.bindPlayerService();
        // The field is assigned directly. The strong reference in the callback field keeps this
        // weak one from being cleared.
        controller.playLimitCallback = new WeakReference<>(callback);
    }

    @After
    public void tearDown() {
        FanTestSession.closeActivities();
        controller.pause();
        server.stop();
    }

    @Test
    public void theFourthUnownedPlayIsRefused() throws Exception {
        UnownedTalreviaDetails crossing = PlayerTestHost.albumDetails(3004, 2003);
        ModelController model = ModelController.getInstance();
        // The stat updates for track 4016 of album 3004, one "p" and two "c", put the next start
        // at the warning level.
        model.startStatUpdate("a", 3004, 4016, "p");
        model.startStatUpdate("a", 3004, 4016, "c");
        model.startStatUpdate("a", 3004, 4016, "c");

        // third play: a warning, and it plays
        controller.playUnownedTalrevia(crossing, 4016L, null, null, null);
        // The callback runs once, yet the following lines show that the track still starts.
        assertEquals(1, limited.size());
        TrackQueue playing = controller.getQueue();
        assertEquals(4016, playing.getStartTrack().getTrackID());
        assertTrue(PlayerTestHost.waitForPlaying(4016));

        // the other track of the album is still free
        controller.playUnownedTalrevia(crossing, 4017L, null, null, null);
        assertEquals(1, limited.size());
        assertTrue(PlayerTestHost.waitForPlaying(4017));
        // The queue is captured after 4017 starts, so that the refused start can be checked for
        // identity.
        playing = controller.getQueue();

        // One more "c" update for 4016 moves its next start from a warning to a refusal.
        model.startStatUpdate("a", 3004, 4016, "c");
        controller.playUnownedTalrevia(crossing, 4016L, null, null, null);
        assertEquals(2, limited.size());
        assertEquals(Long.valueOf(4016), limited.get(1));
        assertSame("the refused start leaves the queue", playing, controller.getQueue());
        // After the refusal, 4017 is still the current track.
        assertEquals(4017, controller.getCurrentTrack().getTrackID());

        // the count outlives the app
        PlayerTestHost.awaitSerialTasks();
        FanTestSession.freshModel();
        assertTrue(ModelController.getInstance().getDownloadStatus(4016).isHigh());
        assertFalse(ModelController.getInstance().getDownloadStatus(4017).isHigh());
    }

    @Test
    public void ownedTracksHaveNoLimit() throws Exception {
        FanTestSession.login("ada", "tidepool-42");
        assertNull(FanTestSession.syncCollection());
        for (int i = 0; i < 5; i++) {
            // Five updates go past the unowned threshold; the owned album 3001 still gets no
            // callback.
            ModelController.getInstance().startStatUpdate("a", 3001, 4001, "c");
        }
        controller.playCollectionItem("a3001", 4001L, 0f, 1f, null);
        assertTrue(limited.isEmpty());
        assertFalse(ModelController.getInstance().isUnownedTrack(controller.getQueue().getStartTrack()));
        assertTrue(PlayerTestHost.waitForPlaying(4001));
    }

    @Test
    public void theWarningDialogSaysTheArtistLineOnce() throws Exception {
        FanTestSession.launchRoot();
        // FanApp takes the callback's place, so the limit shows the app's warning dialog instead
        // of recording.
        controller.playLimitCallback = new WeakReference<>(FanApp.getInstance()); // the app's own
        for (String phase : new String[] {"p", "c", "c"}) {
            ModelController.getInstance().startStatUpdate("a", 3004, 4016, phase);
        }
        controller.playUnownedTalrevia(PlayerTestHost.albumDetails(3004, 2003), 4016L, null, null, null);
        // The condition never holds, so idleUntil just runs for the full 300 ms while the dialog
        // is shown.
        FanTestSession.idleUntil(() -> false, 300);
        String dialog = FanTestSession.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("directly."));
        // An unfilled format placeholder in the text would mean the string was shown without its
        // argument.
        assertFalse(dialog, dialog.contains("%1$s"));
    }
}
