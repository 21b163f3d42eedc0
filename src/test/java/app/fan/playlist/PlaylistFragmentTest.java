package app.fan.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;

import java.io.IOException;
import java.util.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.api.collection.BandCache;
import app.ui.status.OfflineMessageAdapter;
import stubserver.StubServer;

/**
 * Viewing a playlist by its server id (jobs 10): the playlist screen fetches it, keeps it in the
 * model and shows its title, curator and tracks; another fan's public playlist shows its owner and
 * stays out of the viewer's playlists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // room for the track rows
public class PlaylistFragmentTest {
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
    public void playlistScreenShowsTheFetchedPlaylist() throws Exception {
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));

        FanApp.getInstance().openUnownedPlaylist(9001); // by its server id, as a story or search hit opens it
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertNotNull(next);
        root.newIntent(next);
        String[] screen = new String[1];
        boolean shown = FanTestSession.idleUntil(() -> {
            screen[0] = FanTestSession.texts(root.get().getWindow().getDecorView());
            return screen[0].contains("Harbour nights") && screen[0].contains("Ferry Horn");
        }, 15000);
        assertTrue(screen[0], shown);
        assertTrue(screen[0], root.get().getCurrentFragment() instanceof PlaylistFragment);
        assertTrue(screen[0], screen[0].contains("Ada Byrne"));

        // shown, it can load again and follows wishlist changes, which stop when it pauses
        assertFalse(((PlaylistFragment) root.get().getCurrentFragment()).loading);
        Observable wishlist = ModelController.getInstance().getWishlistChanged();
        int observers = wishlist.countObservers();
        root.pause();
        assertEquals(observers - 1, wishlist.countObservers());

        // a curator request that fails offline shows the offline view with its retry
        PlaylistFragment playlist = (PlaylistFragment) root.get().getCurrentFragment();
        playlist.onResult((FanBio) null, new IOException("offline"));
        FanTestSession.idleUntil(() -> false, 100);
        assertTrue(playlist.binding.recyclerView.getAdapter() instanceof OfflineMessageAdapter);
    }

    @Test
    public void anotherFansPublicPlaylistNamesItsOwner() throws Exception {
        FanTestSession.login("bram", "copper-kettle-7");
        ActivityController<RootActivity> root = FanTestSession.launchRoot();
        assertTrue(FanTestSession.idleUntil(() -> BandCache.getInstance().hasSynced(), 15000));

        FanApp.getInstance().openPlaylistById(9001); // Ada's, public
        root.newIntent(shadowOf(root.get()).getNextStartedActivity());
        String[] screen = new String[1];
        boolean shown = FanTestSession.idleUntil(() ->
                (screen[0] = FanTestSession.texts(root.get().getWindow().getDecorView())).contains("Ada Byrne"), 15000);
        assertTrue(screen[0], shown && screen[0].contains("Harbour nights") && screen[0].contains("Tin Roof"));
        assertFalse(screen[0], screen[0].contains("Bram Okafor"));
        assertFalse(ModelController.getInstance().hasPlaylists()); // not among Bram's own
    }
}
