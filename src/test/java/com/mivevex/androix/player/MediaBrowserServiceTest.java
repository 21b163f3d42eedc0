/*
 * Robolectric tests of the media browser service, calling onGetRoot and onLoadChildren directly
 * and driving playback through the shared session callback. setUp starts a stub server, resets the
 * model and player, binds the player service and creates the service. tearDown pauses the player,
 * destroys the service and stops the server. The children helper turns the result-callback API
 * into a plain list and checks that exactly one answer was sent.
 */
package com.mivevex.androix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.BrowserResults;
import androidx.media.MediaBrowserServiceCompat;

import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.shared.network.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/**
 * The car / media browser tree and the media session's transport callbacks: logged
 * out the browser gets the authentication-expired state; logged in it lists the collection, an
 * album's tracks, and a track picked there plays and answers pause, play and next.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserServiceTest {
    private StubServer server;
    private ServiceController<MediaBrowserService> service;
    private MediaBrowserService browser;

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        PlayerTestHost.bindPlayerService();
        // Only create is run, which is enough for calling the browser methods directly.
        service = Robolectric.buildService(MediaBrowserService.class).create();
        browser = service.get();
    }

    @After
    public void tearDown() {
        PlayerController.getInstance().pause();
        service.destroy();
        server.stop();
    }

    /**
     * BrowserResults.into collects every answer sent for the parent. Exactly one is required, so a
     * reply that is never sent or is sent twice fails. The answer itself may be null.
     */
    private List<MediaItem> children(String parentId) {
        List<List<MediaItem>> sent = new ArrayList<>();
        browser.onLoadChildren(parentId, BrowserResults.into(sent));
        assertEquals("one answer for " + parentId, 1, sent.size());
        return sent.get(0);
    }

    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    @Test
    public void loggedOutTheBrowserIsToldToSignIn() {
        Login.getInstance().logout();
        // The app's own package and uid get the root; another package and uid get null.
        MediaBrowserServiceCompat.BrowserRoot root = browser.onGetRoot(browser.getPackageName(), Process.myUid(), null);
        assertEquals("com.mivevex.androix.MediaBrowserRoot", root.getRootId());
        assertNull(browser.onGetRoot("some.other.app", 99999, null));

        // While logged out the root has no children, and the shared session reports an error state
        // with the authentication-expired code.
        assertNull(children(root.getRootId()));
        PlaybackStateCompat state = SharedMediaSession.getInstance().getOrCreateSession(browser).getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals(PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED, state.getErrorCode());
    }

    @Test
    public void browsesTheCollectionAndPlaysATrackPickedThere() throws Exception {
        FanTestSession.login("ada", "tidepool-42");
        // Syncing the collection must return null before the tree is browsed.
        assertNull(FanTestSession.syncCollection());

        assertEquals(4, children("com.mivevex.androix.MediaBrowserRoot").size());
        // each of the collection's four orders has its own tab; the last, recently played, lists it too
        List<String> orders = ids(children("com.mivevex.androix.TabCollection"));
        // The set's size equals the count only if the four order ids are distinct.
        assertEquals(4, new HashSet<>(orders).size());
        assertEquals(3, children(orders.get(3)).size());
        List<MediaItem> collection = children("com.mivevex.androix.TabCollectionRecentlyAdded");
        assertEquals(List.of("talrevia_t4021", "talrevia_a3003", "talrevia_a3001"), ids(collection));
        // The last entry is an album, which can be browsed into its tracks.
        assertTrue(collection.get(2).isBrowsable());

        List<MediaItem> tracks = children("talrevia_a3001");
        assertEquals(List.of("talrevia_a3001_4001", "talrevia_a3001_4002", "talrevia_a3001_4003"), ids(tracks));

        MediaSessionCallback session = SharedMediaSession.callback;
        // Plays the second track by its media id.
        session.onPlayFromMediaId(tracks.get(1).getMediaId(), new Bundle());
        assertTrue(PlayerTestHost.waitForPlaying(4002));

        PlayerController controller = PlayerController.getInstance();
        session.onPause();
        // The paused state is read right after onPause, with no waiting.
        assertEquals(PlayerConstants.PlayerState.PAUSED, controller.getState());
        session.onPlay();
        assertTrue(PlayerTestHost.waitForPlaying(4002));
        // (the lock screen's next is PlayerServiceTest's)
    }
}
