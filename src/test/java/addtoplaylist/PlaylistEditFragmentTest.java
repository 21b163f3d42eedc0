/*
 * Robolectric tests of a playlist's page and its edit screen, run against a stub server. Each test
 * saves a local playlist built from album "a3003" through ModelController and asks FanApp to open
 * it. It then takes the activity intent Robolectric recorded as started and hands it back to the
 * running RootActivity with newIntent, because under Robolectric startActivity only records the
 * intent. The edit tests drive the fragment's actionListener and binding buttons directly, then
 * check the dialogs shown, editMode, the local model and the server.
 */
package addtoplaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.api.collection.BandCache;
import app.playlist.PlaylistApi;
import stubserver.StubServer;

/**
 * A playlist's screen (jobs 10): it lists the playlist's tracks; the edit screen opens on the
 * playlist, refuses to save without a title, and saves a new one to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditFragmentTest {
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
    @Config(qualifiers = "w360dp-h1600dp") // room for the track rows
    public void playlistPageListsItsTracks() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        Playlist playlist = Playlist.empty();
        playlist.addTracks(ModelController.getInstance().getCollectionItem("a3003").getTracks());
        long localId = ModelController.getInstance().savePlaylist(playlist);

        FanApp.getInstance().openOwnedPlaylistById(localId);
        // Delivering the recorded intent to the existing root is what actually navigates to the
        // playlist.
        root.newIntent(shadowOf(root.get()).getNextStartedActivity());
        // Passes once any text in the window contains a track title that the stub data gives
        // "a3003".
        assertTrue(FanTestSession.idleUntil(() -> FanTestSession.texts(root.get().getWindow().getDecorView()).contains("Tin Roof"), 15000));
    }

    @Test
    public void editTheTitleOnTheEditScreen() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        ModelController model = ModelController.getInstance();
        Playlist playlist = Playlist.empty();
        playlist.addTracks(model.getCollectionItem("a3003").getTracks());
        long localId = model.savePlaylist(playlist);

        // The second argument is true here, and the test then waits for the fragment to reach
        // editMode.
        FanApp.getInstance().openPlaylist("q" + localId, true);
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertNotNull(next);
        root.newIntent(next);
        // Both conditions are polled together, so the test goes on only once the edit fragment is
        // current and already in edit mode.
        assertTrue(FanTestSession.idleUntil(() -> root.get().getCurrentFragment() instanceof PlaylistEditFragment
                && ((PlaylistEditFragment) root.get().getCurrentFragment()).editMode, 20000));
        PlaylistEditFragment edit = (PlaylistEditFragment) root.get().getCurrentFragment();
        // The playlist was saved with no title set, so "Mix 1" is the name the app gave it.
        assertEquals("Mix 1", edit.playlist.getTitle());

        // a description added, then changed: the row takes each
        edit.actionListener.onDescriptionChanged("For the crossing");
        // Idles one second so the first description is on screen before the second replaces it.
        FanTestSession.idleUntil(() -> false, 1000);
        edit.actionListener.onDescriptionChanged("For the ferry");
        assertTrue(FanTestSession.idleUntil(() -> FanTestSession.texts(root.get().getWindow().getDecorView()).contains("For the ferry"), 2000));

        // no title: a validation message, nothing saved
        edit.actionListener.onTitleChanged("");
        // Saving with an empty title must stop at validation.
        edit.binding.saveArtButton.performClick();
        FanTestSession.idleUntil(() -> false, 300);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals(root.get().getString(R.string.playlist_edit_validation_error_missing_title),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(edit.editMode);
        // A null server id shows the playlist was never uploaded.
        assertEquals(null, model.lookupPlaylistServerID(localId));
        alert.dismiss();

        edit.actionListener.onTitleChanged("Ferry songs");
        edit.binding.saveArtButton.performClick();
        // A server id appearing shows the upload happened, and editMode turning false afterwards
        // shows the screen left editing.
        assertTrue(FanTestSession.idleUntil(() -> model.lookupPlaylistServerID(localId) != null, 10000));
        assertTrue(FanTestSession.idleUntil(() -> !edit.editMode, 5000));
        assertEquals("Ferry songs", model.getPlaylist(localId, false).getTitle());
        long serverId = model.lookupPlaylistServerID(localId);
        // Reads the playlist back from the stub server to confirm the new title reached it, not
        // just the local model.
        assertEquals("Ferry songs", FanTestSession.offMain(() -> PlaylistApi.getInstance().getPlaylistDetails(serverId).call()).getTitle());
        assertFalse(FanTestSession.texts(root.get().getWindow().getDecorView()).isEmpty());
    }

    @Test
    public void aFailedImageUploadStillAsksBeforeDiscardingEdits() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));
        Playlist playlist = Playlist.empty();
        playlist.addTracks(ModelController.getInstance().getCollectionItem("a3003").getTracks());
        long localId = ModelController.getInstance().savePlaylist(playlist);

        FanApp.getInstance().openPlaylist("q" + localId, true);
        root.newIntent(shadowOf(root.get()).getNextStartedActivity());
        assertTrue(FanTestSession.idleUntil(() -> root.get().getCurrentFragment() instanceof PlaylistEditFragment
                && ((PlaylistEditFragment) root.get().getCurrentFragment()).editMode, 20000));
        PlaylistEditFragment edit = (PlaylistEditFragment) root.get().getCurrentFragment();

        // a new title, then the image upload fails: cancel still asks before the title is lost
        edit.actionListener.onTitleChanged("Ferry songs");
        // Simulates a failed image upload by calling the fragment's error callback directly.
        edit.onUploadError(new Exception("imageBad"));
        // Cancelling after an unsaved title change should ask first instead of discarding.
        edit.binding.cancelEditArtButton.performClick();
        FanTestSession.idleUntil(() -> false, 300);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        // Still in edit mode, so the title change has not been thrown away while the question is
        // open.
        assertTrue(edit.editMode);
        ask.dismiss();
    }
}
