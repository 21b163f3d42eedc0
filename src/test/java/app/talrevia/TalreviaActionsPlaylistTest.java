/*
 * Takes a saved playlist through being made public, made private and deleted against the
 * StubServer, checking after each step both the local model and the server's copy of the playlist.
 * setUp gives every test its own server, a fresh model and a login, and tearDown ends that
 * session. The confirmation helper waits for the newest dialog and checks its message so the test
 * can press one of its buttons, and isPrivateOnServer asks the server for the playlist's details
 * off the main thread. The second test opens the more menu of a local private playlist and checks
 * which action rows it shows.
 */
package app.talrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ExecutionException;

import app.api.collection.BandCache;
import app.playlist.PlaylistApi;
import app.playlist.PlaylistController;
import stubserver.StubServer;

/**
 * A playlist's menu actions (jobs 10): make public, make private after confirming, and delete
 * after confirming, each on the server and in the model; the menu shows only the rows it binds.
 */
@RunWith(RobolectricTestRunner.class)
public class TalreviaActionsPlaylistTest {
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
     * Returns the newest dialog after asserting that it is showing and that its message view holds
     * the given string resource; the test then clicks a button on it.
     */
    private static AlertDialog confirmation(int message) throws Exception {
        // The condition is never true, so this idles the whole 300 ms to let the dialog appear,
        // and the false it returns is ignored.
        FanTestSession.idleUntil(() -> false, 300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Failures of the details call come back wrapped in ExecutionException, which the delete step
     * depends on.
     */
    private static boolean isPrivateOnServer(long serverId) throws Exception {
        return FanTestSession.offMain(() -> PlaylistApi.getInstance().getPlaylistDetails(serverId).call()).getIsPrivate();
    }

    @Test
    public void makePublicMakePrivateAndDelete() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        // The playlist is built from a collection item, so the test waits up to 15 s for the band
        // cache to finish its sync first.
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController model = ModelController.getInstance();
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3001").getTracks());
        // A one-element array lets the anonymous callback hand the new local id back to the test.
        final long[] saved = {0};
        PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveCallback() {
            @Override
            public void onSaved(long localPlaylistId) {
                saved[0] = localPlaylistId;
            }

            @Override
            public void onError(Throwable tr) {
                throw new AssertionError(tr);
            }
        });
        // A zero id means the save has not reported back yet.
        assertTrue(FanTestSession.idleUntil(() -> saved[0] != 0, 10000));
        long localId = saved[0];
        // The actions address a playlist by "q" plus its local id, so a local id of 7 gives the
        // key "q7".
        String key = "q" + localId;
        long serverId = model.lookupPlaylistServerID(localId);
        // A newly saved playlist starts out private on the server.
        assertTrue(isPrivateOnServer(serverId));

        // Making a playlist public needs no dialog click here.
        TalreviaActions.makePlaylistPublicWithWarning(root.get(), key);
        assertTrue(FanTestSession.idleUntil(() -> model.getPlaylist(localId, false).isPublic(), 10000));
        assertFalse(isPrivateOnServer(serverId));

        TalreviaActions.confirmMakePlaylistPrivate(root.get(), key);
        // After this click the playlist must become private, so in this dialog the negative button
        // carries the action.
        confirmation(R.string.playlist_confirm_make_private_message).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(FanTestSession.idleUntil(() -> model.getPlaylist(localId, false).isPrivate(), 10000));
        assertTrue(isPrivateOnServer(serverId));

        // Deleting takes the local id, not the "q" key.
        TalreviaActions.confirmDeletePlaylist(root.get(), localId);
        confirmation(R.string.playlist_delete_alert_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion has to remove both the model's entry and its local-to-server id mapping.
        assertTrue(FanTestSession.idleUntil(() -> !model.hasPlaylistEntry(key), 10000));
        assertNull(model.lookupPlaylistLocalID(serverId));
        // The lookup must now fail with an ExecutionException caused by
        // GsonErrorResponseException; if it returns, the AssertionError thrown below is not caught
        // by this catch and fails the test.
        try {
            isPrivateOnServer(serverId);
            throw new AssertionError("the playlist is still on the server");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof GsonErrorResponseException);
        }
    }

    @Test
    public void playlistMenuShowsOnlyTheRowsItBinds() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        // savePlaylist returns the local id directly, so no callback or wait is needed before
        // opening the menu.
        Long id = ModelController.getInstance().savePlaylist(Playlist.empty()); // private, local
        TalreviaActions.showMoreMenu("q" + id, new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.PLAYLISTS, null),
                root.get().getSupportFragmentManager());
        FanTestSession.idleUntil(() -> false, 300);
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // A private playlist must offer making it public but not making it private, and the album
        // row does not apply to a playlist.
        assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.more_make_public_action).getVisibility());
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.more_make_private_action).getVisibility());
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.more_view_album_action).getVisibility());
    }
}
