/*
 * Sends system search intents to RootActivity while a local stub server answers, and checks the
 * results through the shared player and the activity's fragment stack. setUp must run its steps in
 * order: it starts the server, resets the model and the player, logs in, binds the player service,
 * launches the root activity and then syncs the collection. tearDown pauses the player before
 * logging out and stopping the server, so no playback or session carries into the next test.
 */
package com.mivevex.androix.root;

import static com.mivevex.androix.AppStartTest.idle;
import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.R;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.shared.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import app.connectivity.ConnectivityChecker;
import app.model.DataTypeRegistry;
import app.search.SearchFragment;
import stubserver.StubServer;

/**
 * The system's search intents on RootActivity: "play from search" plays the best match of the
 * fan's collection; a search while offline opens the collection search with the query.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIntentsTest {
    private StubServer server;
    private ActivityController<RootActivity> root;
    /**
     * A process-wide instance, so each test's queue starts from whatever setUp's resetPlayer
     * leaves.
     */
    private final PlayerController player = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = AppStartTest.startStandIn();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        AppStartTest.logIn("ada", "tidepool-42");
        PlayerTestHost.bindPlayerService();
        root = AppStartTest.launch();
        // Play-from-search only matches against the collection, so the sync has to have finished,
        // returning null, before any intent is sent.
        assertNull(FanTestSession.syncCollection());
    }

    @After
    public void tearDown() {
        player.pause();
        AppStartTest.logOut();
        server.stop();
    }

    @Test
    public void playFromSearchPlaysTheBestMatchOfTheCollection() throws Exception {
        // a track of an owned album: the album plays from that track
        root.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "blue hour"));
        // Asking for one track of an album queues the whole album in album order, 4001 to 4003,
        // and starts at track 4002, not at the first track.
        assertTrue("the match should play", PlayerTestHost.waitForPlaying(4002));
        assertEquals(Arrays.asList(4001L, 4002L, 4003L), player.getQueue().getTrackIds());

        // an owned album by its title
        root.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "pump organ hymns"));
        assertTrue(PlayerTestHost.waitForPlaying(4011));
        assertEquals(Arrays.asList(4011L, 4012L), player.getQueue().getTrackIds());

        // nothing of the collection matches: the queue stays
        root.newIntent(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "zzzzqqq"));
        // A miss gives nothing to wait for, so a fixed 500 ms idle lets any handling run before
        // the queue is checked to still hold the previous album.
        idle(500);
        assertEquals(Arrays.asList(4011L, 4012L), player.getQueue().getTrackIds());
    }

    @Test
    public void searchWhileOfflineOpensTheCollectionSearch() throws Exception {
        // Stopping the server and forcing a connectivity check is what turns the network state
        // offline; the wait allows up to 5 s for it.
        server.stop();
        ConnectivityChecker.getInstance().check();
        assertTrue(idleUntil(() -> !Platform.getNetwork().isOnline(), 5000));

        root.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tagus"));
        idle(300);
        // Offline, root does not show results itself but starts an activity whose intent is tagged
        // as collection_search; the test hands that intent back to root, because Robolectric only
        // records started activities.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("collection_search", next.getStringExtra(DataTypeRegistry.DATA_TYPE_KEY));
        root.newIntent(next);
        assertTrue(idleUntil(() -> root.get().getCurrentFragment() instanceof SearchFragment, 3000));
        assertEquals(R.id.switcher_collection, root.get().getCurrentStackId());
        SearchFragment search = (SearchFragment) root.get().getCurrentFragment();
        // The failure message is the screen's current texts, so a timeout shows what the search
        // did display.
        assertTrue(FanTestSession.texts(search.getView()), idleUntil(() -> FanTestSession.texts(search.getView()).contains("Tagus Lights"), 5000));

        // the search screen takes the next system search itself
        root.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pump organ"));
        idle(300);
        // Once the SearchFragment is current, a new search starts no activity; the same fragment
        // reruns with the new query, and the old result goes away.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(idleUntil(() -> FanTestSession.texts(search.getView()).contains("Pump Organ Hymns"), 5000));
        assertFalse(FanTestSession.texts(search.getView()).contains("Tagus Lights"));
    }
}
