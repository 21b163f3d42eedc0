package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistSaveResponse;
import com.mivevex.shared.platform.Configuration;

import app.connectivity.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Playlist sync (jobs 10): a full sync pages the fan's playlists into the model; an update
 * brings in playlists made and deleted elsewhere; one playlist can be fetched by its server id.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSyncControllerTest {
    private StubServer server;
    private ModelController model;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        assertNull(FanTestSession.syncCollection());
        model = ModelController.getInstance();
        new PlaylistSyncStore().reset();
        // the controller heard sessions only from the first test's configuration: this one is a user's
        PlaylistSyncController.getInstance().update(null, new Configuration.UserSession());
    }

    @After
    public void tearDown() throws Exception {
        // an update still fetching holds the controller's lock into the next test
        FanTestSession.idleUntil(() -> !PlaylistSyncController.getInstance().isUpdating(), 10000);
        FanTestSession.end(server);
    }

    private static List<Long> trackIds(Playlist playlist) {
        List<Long> ids = new ArrayList<>();
        for (CollectionTrack track : playlist.getTracks()) {
            ids.add(track.getID());
        }
        return ids;
    }

    /** What the app does on each newness check (at the start, on a refresh): the playlists sync. */
    private static void newness() {
        ConnectionManager.getInstance().refresh();
    }

    @Test
    public void fullSyncThenUpdateBringsInNewAndDeletedPlaylists() throws Exception {
        newness();
        assertTrue(FanTestSession.idleUntil(() -> model.lookupPlaylistLocalID(9001) != null
                && new PlaylistSyncStore().getOldestItemToken() == null
                && !PlaylistSyncController.getInstance().isUpdating(), 10000));
        Long harbour = model.lookupPlaylistLocalID(9001);
        assertNotNull(harbour);
        Playlist synced = model.getPlaylist(harbour, true);
        assertEquals("Harbour nights", synced.getTitle());
        assertEquals(Arrays.asList(4001L, 4011L, 4021L), trackIds(synced));
        assertEquals("start here", synced.getTracks().get(0).getPlaylistItemNote());
        assertNotNull(new PlaylistSyncStore().getNewestItemToken());

        // on another device: a new playlist, and the old one deleted
        Playlist made = new Playlist(0, null, "Night bus", null, null, 0, 0, new ArrayList<>(model.getCollectionItem("t4021").getTracks()),
                0, null, false, null);
        PlaylistSaveResponse saved = FanTestSession.offMain(() -> PlaylistApi.getInstance().savePlaylist(made.toPlaylistSaveData()).call());
        FanTestSession.offMain(() -> PlaylistApi.getInstance().deletePlaylist(9001).call());

        newness();
        assertTrue(FanTestSession.idleUntil(() -> model.lookupPlaylistLocalID(9001) == null
                && model.lookupPlaylistLocalID(saved.getID()) != null, 10000));
        Long nightBus = model.lookupPlaylistLocalID(saved.getID());
        assertEquals("Night bus", model.getPlaylist(nightBus, false).getTitle());
        assertEquals(1, model.getPlaylistCount());
    }

    @Test
    public void fanWithNoPlaylistsSyncsOncePerNewness() throws Exception {
        com.mivevex.shared.network.Login.getInstance().logout();
        FanTestSession.login("bram", "copper-kettle-7");
        newness();
        // an empty sync asked for an update, which turned into another full sync, and so on
        assertTrue(FanTestSession.idleUntil(() -> !PlaylistSyncController.getInstance().isUpdating(), 5000));
        FanTestSession.idleUntil(() -> false, 500);
        assertFalse(PlaylistSyncController.getInstance().isUpdating());
        assertFalse(model.hasPlaylists());

        // a playlist made later comes in with the next newness answer
        Playlist made = new Playlist(0, null, "First one", null, null, 0, 0, new ArrayList<>(), 0, null, false, null);
        PlaylistSaveResponse saved = FanTestSession.offMain(() -> PlaylistApi.getInstance().savePlaylist(made.toPlaylistSaveData()).call());
        newness();
        assertTrue(FanTestSession.idleUntil(() -> model.lookupPlaylistLocalID(saved.getID()) != null, 10000));
    }

    @Test
    public void fetchOnePlaylistByServerId() throws Exception {
        final Playlist[] fetched = new Playlist[1];
        final boolean[] done = new boolean[1];
        PlaylistSyncController.getInstance().fetchPlaylist(9001, (playlist, error) -> {
            assertNull(error);
            fetched[0] = playlist;
            done[0] = true;
        });
        assertTrue(FanTestSession.idleUntil(() -> done[0], 10000));
        assertNotNull("the fetched playlist is not handed back", fetched[0]);
        assertEquals("Harbour nights", fetched[0].getTitle());
        assertEquals(Long.valueOf(9001), fetched[0].getPlaylistID());
        assertEquals(Arrays.asList(4001L, 4011L, 4021L), trackIds(fetched[0]));
        assertTrue(model.hasPlaylistEntry(fetched[0].getTalreviaKey()));
    }

    @Test
    public void updateWhileLoggedOutFails() throws Exception {
        // not logged in: the update ends at once with an error
        com.mivevex.shared.network.Login.getInstance().logout();
        final Throwable[] result = new Throwable[1];
        PlaylistSyncController.getInstance().requestUpdate(error -> result[0] = error);
        assertNotNull(result[0]);
        assertFalse(PlaylistSyncController.getInstance().isUpdating());
        assertFalse(model.hasPlaylists());
    }
}
