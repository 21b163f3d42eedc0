package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.root.ScreenHost;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.artistapp.StatsModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import app.player.cache.LocalPlayer;
import stubserver.StubServer;

/**
 * Usage statistics: a play of an owned track is recorded as events in the stat_events table and,
 * when the send timer comes due, goes to the server's recordstats in one batch; the band then
 * finds the play in its stats.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {
    private StubServer server;
    private final PlayerController player = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        ScreenHost.signIn("ada", "tidepool-42");
        PlayerTestHost.bindPlayerService();
        assertNull(FanTestSession.syncCollection());
    }

    @After
    public void tearDown() {
        player.pause();
        FanTestSession.end(server);
    }

    /** The stored events as type:track_id:fan_id. */
    private static List<String> storedEvents() {
        List<String> events = new ArrayList<>();
        for (Map<String, Object> event : ModelController.getInstance().getStatEventsBatch()) {
            events.add(event.get("type") + ":" + event.get("track_id") + ":" + event.get("fan_id"));
        }
        return events;
    }

    @Test
    public void playEventsAreStoredThenSentInOneBatch() throws Exception {
        Date start = new Date(System.currentTimeMillis() - 60000);
        player.playCollectionTrack("a3001", 4001L, null, null);
        assertTrue(PlayerTestHost.waitForPlaying(4001));
        // the progress timer's ticks: a tenth into the 14 s track, then near its end
        LocalPlayer local = (LocalPlayer) player.localPlayer;
        local.position = 3f;
        player.notifyStateChanged();
        local.position = 13.5f;
        player.notifyStateChanged();

        // partial and complete play of Ferry Horn wait in the table
        assertTrue(FanTestSession.idleUntil(() -> storedEvents().contains("play_complete_collection:4001:1001"), 10000));
        assertTrue(storedEvents().toString(), storedEvents().contains("play_partial_collection:4001:1001"));
        StatsController stats = StatsController.getInstance();
        TimerTask due = stats.pendingSend;
        assertNotNull("no send is scheduled", due);

        // the send timer comes due (on its own thread)
        due.cancel();
        FanTestSession.offMain(() -> {
            due.run();
            return null;
        });
        assertEquals("sent events are still stored", List.of(), storedEvents());

        // the band sees one play of the track (the events are of the same play)
        FanTestSession.login("dev", "backline-55");
        StatsModule module = new StatsModule(API.getInstance());
        List<Object> tracks = FanTestSession.offMain(() -> module.plays(2001, start, new Date(System.currentTimeMillis() + 60000),
                BandStats.StatsType.Track).call().getTralbums());
        Map<?, ?> first = (Map<?, ?>) tracks.get(0);
        assertEquals("Ferry Horn", first.get("title"));
        assertEquals(1.0, ((Number) first.get("plays")).doubleValue(), 0);
        assertEquals(0.0, ((Number) ((Map<?, ?>) tracks.get(1)).get("plays")).doubleValue(), 0);
    }
}
