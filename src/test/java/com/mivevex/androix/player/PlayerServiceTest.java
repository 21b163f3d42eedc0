package com.mivevex.androix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mivevex.androix.FanApp;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.androix.root.ScreenHost;
import com.mivevex.shared.network.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import services.AppServices;
import stubserver.StubServer;

/**
 * The player's background service and media session: while a track plays the
 * service is in the foreground with a notification naming it, whose buttons reach the player
 * through the system's media-button path; the session offers the wishlist action to a logged-in
 * fan, and a lock screen or car (a controller of the session) seeks, skips back and toggles the
 * wishlist on the server; a service the system ended no longer follows the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private StubServer server;
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        FanTestSession.login("bram", "copper-kettle-7");
        PlayerTestHost.bindPlayerService();
        // Crossing: neither owned nor wishlisted by bram
        controller.playUnownedTalrevia(PlayerTestHost.albumDetails(3004, 2003), null, null, null, null);
        assertTrue(PlayerTestHost.waitForPlaying(4016));
    }

    @After
    public void tearDown() {
        controller.pause();
        PlayerService service = SharedMediaSession.getInstance().playerService;
        if (service != null) {
            service.onDestroy();
        }
        FanTestSession.end(server);
    }

    private static MediaSessionCompat session() {
        return SharedMediaSession.getInstance().mediaSession;
    }

    /**
     * The system's part that Robolectric leaves out: a session's metadata reaches its controllers.
     * Waits for the metadata the service published (after the artwork load) and hands it on.
     */
    private static void deliverSessionMetadata() throws Exception {
        Object impl = field(MediaSessionCompat.class, "mImpl").get(session());
        Class<?> type = impl.getClass();
        while (!type.getSimpleName().equals("MediaSessionImplApi21")) {
            type = type.getSuperclass();
        }
        Field metadata = field(type, "mMetadata");
        assertTrue(FanTestSession.idleUntil(() -> get(metadata, impl) != null, 10000));
        MediaController framework = (MediaController) session().getController().getMediaController();
        shadowOf(framework).setMetadata((MediaMetadata) ((MediaMetadataCompat) get(metadata, impl)).getMediaMetadata());
    }

    /**
     * The system's part that Robolectric leaves out: a media key or a controller's command (lock
     * screen, car) reaches the session's framework callback.
     */
    private static MediaSession.Callback toSession() throws Exception {
        return (MediaSession.Callback) field(MediaSessionCompat.Callback.class, "mCallbackFwk").get(SharedMediaSession.callback);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static PlaybackStateCompat.CustomAction wishlistAction() {
        List<PlaybackStateCompat.CustomAction> actions = session().getController().getPlaybackState().getCustomActions();
        return actions.isEmpty() ? null : actions.get(0);
    }

    private static List<String> wishlistTitles() throws Exception {
        List<String> titles = new ArrayList<>();
        for (FanCollectionItem item : ScreenHost.await(AppServices.fans().fetchWishlistItems(1002, null)).getItems()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void notificationNamesTheTrackAndItsButtonsReachThePlayer() throws Exception {
        PlayerService service = SharedMediaSession.getInstance().playerService;
        assertNotNull("the player binds its service", service);
        deliverSessionMetadata();
        controller.notifyStateChanged();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull("the service runs in the foreground", shown);
        assertEquals("Gangway", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Crossing", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : shown.actions) {
            buttons.add(action.title.toString());
        }
        assertEquals(List.of("Back", "Play", "Next", "Close"), buttons);

        // a logged-in fan is offered the wishlist
        PlaybackStateCompat.CustomAction wishlist = wishlistAction();
        assertEquals(3004, wishlist.getExtras().getLong("talrevia_id"));
        assertFalse(wishlist.getExtras().getBoolean("remove_from_wishlist"));
        // a track's artwork that arrives after the player paused leaves the session's state
        PlayerService.onArtworkLoaded(service, new MediaMetadataCompat.Builder(), null);
        PlaybackStateCompat state = session().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        assertTrue((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        assertNotNull(wishlistAction());

        // "Next": the media-button broadcast starts the service with the key, the session gets it
        shown.actions[2].actionIntent.send();
        ScreenHost.idleFor(100);
        Intent started = null;
        for (Intent next; (next = shadowOf(FanApp.getInstance()).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(Intent.ACTION_MEDIA_BUTTON, started.getAction());
        service.onStartCommand(started, 0, 1);
        assertTrue(toSession().onMediaButtonEvent(started));
        assertTrue("next plays the second track", PlayerTestHost.waitForPlaying(4017));

        Login.getInstance().logout();
        controller.notifyStateChanged();
        assertNull("no wishlist action logged out", wishlistAction());
    }

    @Test
    public void lockScreenSeeksRestartsAndTogglesTheWishlist() throws Exception {
        MediaSession.Callback lockScreen = toSession();
        // a seek plays on from there
        lockScreen.onSeekTo(6500);
        assertTrue(PlayerTestHost.waitForPlaying(4016));
        assertEquals(6.5f, controller.getCurrentPosition(), 0.6f);
        // "previous" on a plain track starts it again
        lockScreen.onSkipToPrevious();
        assertTrue(PlayerTestHost.waitForPlaying(4016));
        assertTrue(controller.getCurrentPosition() < 1f);

        PlaybackStateCompat.CustomAction add = wishlistAction();
        lockScreen.onCustomAction(add.getAction(), add.getExtras());
        assertTrue(FanTestSession.idleUntil(() -> AppServices.getWishlistController().contains("a", 3004), 10000));
        assertTrue(wishlistTitles().contains("Crossing"));

        // the next state the session publishes offers the removal, which the server then sees
        controller.notifyStateChanged();
        PlaybackStateCompat.CustomAction remove = wishlistAction();
        assertTrue(remove.getExtras().getBoolean("remove_from_wishlist"));
        lockScreen.onCustomAction(remove.getAction(), remove.getExtras());
        assertTrue(FanTestSession.idleUntil(() -> !AppServices.getWishlistController().contains("a", 3004), 10000));
        assertFalse(wishlistTitles().contains("Crossing"));
    }

    @Test
    public void anEndedServiceNoLongerFollowsThePlayer() throws Exception {
        PlayerService service = SharedMediaSession.getInstance().playerService;
        // the fan swipes the app away: the music stops, the session ends, the system ends the service
        service.onTaskRemoved(null);
        assertNull(SharedMediaSession.getInstance().playerService);
        service.onDestroy();
        assertEquals(-1L, service.lastQueueItemId);
        // a later player event: the ended service takes no part (it would post its notification)
        controller.notifyStateChanged();
        assertEquals(-1L, service.lastQueueItemId);
    }
}
