/*
 * Drives PlaylistController against a stub server started for each test, with a fresh model, a
 * logged-in fan and a synced collection, so the collection items added to playlists exist. Saves
 * and deletes are asynchronous. The helpers pass a callback that stores its outcome in a
 * one-element array, then idle the session until that slot fills or ten seconds pass. Tests check
 * the local model and, where it matters, what the server holds afterwards.
 */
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
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.fanapp.playlist.data.PlaylistItemData;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Playlists (jobs 10) through PlaylistController against the stand-in: create, edit and save, and
 * the errors a save or delete can meet (visibility and delete: TalreviaActionsPlaylistTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistControllerTest {
    private StubServer server;
    private ModelController model;

    /**
     * Order matters: the server is up before login, and the collection sync must return null (no
     * error) before getCollectionItem can find the items used below.
     */
    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        FanTestSession.login("ada", "tidepool-42");
        assertNull(FanTestSession.syncCollection());
        model = ModelController.getInstance();
    }

    @After
    public void tearDown() {
        FanTestSession.end(server);
    }

    /** Saves through the controller; returns the local id, or the error as a negative outcome. */
    private static Object save(Playlist playlist) throws Exception {
        // The callback writes either a Long local id or a Throwable into this slot, and callers
        // tell them apart by type. A null slot means the save has not finished.
        final Object[] outcome = new Object[1];
        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveCallback() {
            @Override
            public void onSaved(long localPlaylistId) {
                outcome[0] = localPlaylistId;
            }

            @Override
            public void onError(Throwable tr) {
                outcome[0] = tr;
            }
        });
        // idleUntil lets queued work run until the slot fills, failing after 10000 ms instead of
        // hanging on a save that never calls back.
        assertTrue("save did not finish", FanTestSession.idleUntil(() -> outcome[0] != null, 10000));
        return outcome[0];
    }

    /**
     * Collects collection track ids in playlist order, so comparing two results checks order as
     * well as membership.
     */
    private static List<Long> trackIds(List<CollectionTrack> tracks) {
        List<Long> ids = new ArrayList<>();
        for (CollectionTrack track : tracks) {
            ids.add(track.getID());
        }
        return ids;
    }

    /**
     * Collects the server's item ids in order, so the local track order can be compared with what
     * the server stored.
     */
    private static List<Long> itemIds(PlaylistData data) {
        List<Long> ids = new ArrayList<>();
        for (PlaylistItemData item : data.getItems()) {
            ids.add(item.getItemID());
        }
        return ids;
    }

    /**
     * Builds a playlist from two collection items' tracks and saves it. The Long cast assumes
     * success, so a failed save surfaces as a ClassCastException rather than a wrong id.
     */
    private long newPlaylist() throws Exception {
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3001").getTracks());
        playlist.addTracks(model.getCollectionItem("t4021").getTracks());
        return (Long) save(playlist);
    }

    @Test
    public void createEditAndSaveAPlaylist() throws Exception {
        // With no playlists yet, the first save takes the default title Mix 1, is private and gets
        // a server id, and the next default title becomes Mix 2.
        long localId = newPlaylist();
        Playlist stored = model.getPlaylist(localId, true);
        assertEquals("Mix 1", stored.getTitle());
        assertTrue(stored.isPrivate());
        Long serverId = stored.getPlaylistID();
        assertNotNull(serverId);
        assertEquals("Mix 2", model.nextMixPlaylistTitle());

        // edit: title, description, last track to the top, the (new) second one removed
        int count = stored.getTracks().size();
        stored.setTitle("Ferry songs");
        stored.setDescription("For the crossing.");
        stored.moveTrack(stored.getTracks().get(count - 1), 0);
        // removeTrack takes a playlist item id and returns how many items it removed, here 1.
        assertEquals(1, stored.removeTrack(stored.getTracks().get(1).getPlaylistItemID()));
        List<Long> order = trackIds(stored.getTracks());
        assertEquals(4021L, (long) order.get(0));
        // Saving an already stored playlist returns the same local id rather than adding an entry,
        // which the final playlist count of 1 also confirms.
        assertEquals(Long.valueOf(localId), save(stored));

        Playlist again = model.getPlaylist(localId, true);
        assertEquals("Ferry songs", again.getTitle());
        assertEquals(order, trackIds(again.getTracks()));
        // offMain runs the API call off the main thread and returns its result, so the server copy
        // can be compared with the local edits.
        PlaylistData onServer = FanTestSession.offMain(() -> PlaylistApi.getInstance().getPlaylistDetails(serverId).call());
        assertEquals("Ferry songs", onServer.getTitle());
        assertEquals("For the crossing.", onServer.getDescription());
        assertEquals(order, itemIds(onServer));
        assertEquals(1, model.getPlaylistCount());
    }

    @Test
    public void failedSavesAndDeletesLeaveTheModelAlone() throws Exception {
        // the server refuses a blank title
        Playlist untitled = Playlist.empty();
        // Two spaces count as blank. If something other than a GsonErrorResponseException arrives,
        // the assertion message prints it.
        untitled.setTitle("  ");
        untitled.addTracks(model.getCollectionItem("t4021").getTracks());
        Object outcome = save(untitled);
        assertTrue(String.valueOf(outcome), outcome instanceof GsonErrorResponseException);
        assertEquals(0, model.getPlaylistCount());

        // the playlist went away on the server first: the delete fails and the local copy stays
        long localId = newPlaylist();
        // The server id is read before the playlist is deleted directly through the API, so the
        // controller's delete then meets a playlist the server no longer has.
        Long serverId = model.lookupPlaylistServerID(localId);
        FanTestSession.offMain(() -> PlaylistApi.getInstance().deletePlaylist(serverId).call());
        final Throwable[] error = new Throwable[1];
        // onDeleted throws so that a reported success fails the test; only onError should fire.
        PlaylistController.getInstance().deletePlaylist(localId, new PlaylistController.DeleteCallback() {
            @Override
            public void onDeleted(long localPlaylistId) {
                throw new AssertionError("deleted twice");
            }

            @Override
            public void onError(Throwable tr) {
                error[0] = tr;
            }
        });
        assertTrue(FanTestSession.idleUntil(() -> error[0] != null, 10000));
        // The model keys the playlist entry as q plus the local id, and the entry survives the
        // failed delete.
        assertTrue(model.hasPlaylistEntry("q" + localId));

        // a playlist never sent to the server is deleted here only
        Playlist local = Playlist.empty();
        // Saved through the model only, this playlist has no server id. Its delete callback has
        // already run when deletePlaylist returns, which is why deleted is read without idling.
        long unsent = model.savePlaylist(local);
        final boolean[] deleted = new boolean[1];
        PlaylistController.getInstance().deletePlaylist(unsent, new PlaylistController.DeleteCallback() {
            @Override
            public void onDeleted(long localPlaylistId) {
                deleted[0] = true;
            }

            @Override
            public void onError(Throwable tr) {
                throw new AssertionError(tr);
            }
        });
        assertTrue(deleted[0]);
        assertFalse(model.hasPlaylistEntry("q" + unsent));
    }
}
