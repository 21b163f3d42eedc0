/*
 * Robolectric tests of adding an album to a playlist from the bottom sheet, run against a stub
 * server. Each test starts the server, a fresh model and a logged-in session, waits for BandCache
 * to sync, and builds a playlist locally through ModelController. It then opens the sheet for
 * album "a3003" and calls loadPlaylistAndAdd with "q" plus the local id. Results are checked in
 * the local model, on the server through PlaylistApi, and in the latest dialog shown.
 */
package addtoplaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.api.collection.BandCache;
import app.playlist.PlaylistApi;
import stubserver.StubServer;

/**
 * Add items to a playlist (jobs 10): the add-to-playlist sheet of an album saves its tracks into
 * the chosen playlist on the server, asks before adding tracks already there, and refuses to go
 * past 500 tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistFragmentTest {
    /**
     * Set per test and handed to FanTestSession.end in tearDown.
     */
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

    /**
     * DialogFragment.show commits asynchronously, so this waits up to 5 s for the sheet's menu
     * fragment to be added before the test drives it.
     */
    private static AddToPlaylistFragment openSheet(ActivityController<RootActivity> root, String key) throws Exception {
        PlaylistBottomSheet sheet = PlaylistBottomSheet.forTalreviaKey(key);
        sheet.show(root.get().getSupportFragmentManager(), null);
        assertTrue(FanTestSession.idleUntil(() -> sheet.menu.isAdded(), 5000));
        return sheet.menu;
    }

    /**
     * Reads the text of android.R.id.message, the message view of the platform alert dialog.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void addAnAlbumToAPlaylist() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        // Collection items such as "a3001" can be looked up only after the sync completes.
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController model = ModelController.getInstance();
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3001").getTracks());
        long localId = model.savePlaylist(playlist);
        int before = model.getPlaylist(localId, true).getTracks().size();

        AddToPlaylistFragment add = openSheet(root, "a3003");
        add.loadPlaylistAndAdd("q" + localId);
        assertTrue(FanTestSession.idleUntil(() -> add.saved, 10000));
        // The playlist grows by two, the track count the stub data gives album "a3003".
        assertEquals(before + 2, model.getPlaylist(localId, true).getTracks().size());
        long serverId = model.lookupPlaylistServerID(localId);
        // offMain runs the blocking API call off the main thread and returns its result.
        assertEquals(before + 2, FanTestSession.offMain(() -> PlaylistApi.getInstance().getPlaylistDetails(serverId).call()).getItems().size());

        // the same album again: the fan is asked first
        AddToPlaylistFragment again = openSheet(root, "a3003");
        again.loadPlaylistAndAdd("q" + localId);
        // A condition that is never true just idles the looper for 300 ms so the question can
        // appear.
        FanTestSession.idleUntil(() -> false, 300);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(root.get().getString(R.string.confirm_duplicate_add_to_playlist_message_multiple), message(ask));
        // saved stays false while the question is open, so nothing has been written yet.
        assertFalse(again.saved);
        ask.dismiss();
    }

    @Test
    public void aPlaylistHoldsAtMost500Tracks() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController model = ModelController.getInstance();
        CollectionTrack single = model.getCollectionItem("t4021").getTracks().get(0);
        List<CollectionTrack> tracks = new ArrayList<>();
        // With 499 tracks, adding the album's two tracks would make 501, one past the limit.
        for (int i = 0; i < 499; i++) {
            tracks.add(single);
        }
        Playlist full = Playlist.empty();
        full.addTracks(tracks);
        long localId = model.savePlaylist(full);
        assertEquals(499, model.getPlaylist(localId, true).getTracks().size());

        AddToPlaylistFragment add = openSheet(root, "a3003");
        add.loadPlaylistAndAdd("q" + localId);
        FanTestSession.idleUntil(() -> false, 300);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertNotNull(refused);
        // The message text doubles as the assertion message, so a failure shows what the dialog
        // said.
        assertTrue(message(refused), message(refused).contains("500"));
        assertFalse(add.saved);
        // The refusal adds none of the album's tracks, not even the one that would still fit.
        assertEquals(499, model.getPlaylist(localId, true).getTracks().size());
    }
}
