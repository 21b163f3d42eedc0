package app.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/**
 * Mix playlist (jobs 10): PlaylistGenerator fills a new private playlist with distinct tracks of the
 * fan's collection, which then saves like any other; with no collection there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistGeneratorTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    @Test
    public void mixIsMadeFromTheCollection() throws Exception {
        assertNull("no collection, no mix", new PlaylistGenerator().createRandomPlaylist());

        assertNull(FanTestSession.syncCollection());
        ModelController model = ModelController.getInstance();
        Playlist mix = new PlaylistGenerator().createRandomPlaylist();
        // the count is capped by the number of collection items (3 for this fan)
        assertEquals(3, mix.getTracks().size());
        assertTrue(mix.isPrivate());
        assertEquals(0, mix.getLocalID());
        Set<Long> ids = new HashSet<>();
        for (CollectionTrack track : mix.getTracks()) {
            assertTrue(model.hasCollectionTrack(track.getID()));
            ids.add(track.getID());
        }
        assertEquals(3, ids.size());

        Long localId = model.savePlaylist(mix);
        assertEquals(3, model.getPlaylist(localId, true).getTracks().size());
        assertEquals(mix.getTitle(), model.getPlaylistEntry("q" + localId).getTitle());
    }
}
