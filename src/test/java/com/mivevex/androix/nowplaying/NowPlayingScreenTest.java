package com.mivevex.androix.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.R;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import services.AppServices;
import stubserver.StubServer;

/**
 * The now playing panel: its screen names the playing track and its buttons move,
 * pause, shuffle and loop the player; its queue page lists what the fan adds, a drag reorders
 * it and a tap plays a queued track.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingScreenTest {
    private StubServer server;
    private ActivityController<RootActivity> root;
    private NowPlayingView panel;
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        FanTestSession.login("ada", "tidepool-42");
        PlayerTestHost.bindPlayerService();
        root = Robolectric.buildActivity(RootActivity.class).setup();
        controller.playUnownedTalrevia(PlayerTestHost.albumDetails(3004, 2003), null, null, null, null);
        assertTrue(PlayerTestHost.waitForPlaying(4016));
        FanApp.getInstance().showPlaybackControls();
        panel = AppServices.getInstance().getNowPlayingView();
        assertNotNull(panel);
        assertTrue(panel.isExpanded());
    }

    @After
    public void tearDown() {
        controller.pause();
        root.pause().stop().destroy();
        server.stop();
    }

    /** A finger's tap: the skip buttons follow touches, to tell a tap from a held seek. */
    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        button.dispatchTouchEvent(down);
        button.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private String text(int id) {
        TextView view = panel.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void theScreenNamesTheTrackAndItsButtonsDriveThePlayer() throws Exception {
        assertTrue(FanTestSession.idleUntil(() -> "1. Gangway".equals(text(R.id.now_playing_track_name)), 5000));

        tap(panel.findViewById(R.id.player_next));
        assertTrue(PlayerTestHost.waitForPlaying(4017));
        assertTrue(FanTestSession.idleUntil(() -> "2. Bow Wave".equals(text(R.id.now_playing_track_name)), 5000));

        // the test host holds the player paused once a track plays: the button plays it on
        assertEquals(PlayerConstants.PlayerState.PAUSED, controller.getState());
        panel.findViewById(R.id.player_play_pause).performClick();
        assertTrue(PlayerTestHost.waitForPlaying(4017));

        List<Long> order = controller.getQueue().getTrackIds();
        panel.findViewById(R.id.player_shuffle).performClick();
        assertTrue(controller.isShuffleEnabled());
        assertEquals("the playing track leads the shuffled queue", 4017, controller.getQueue().getTrackIds().get(0).longValue());
        panel.findViewById(R.id.player_shuffle).performClick();
        assertFalse(controller.isShuffleEnabled());
        assertEquals(order, controller.getQueue().getTrackIds());

        panel.findViewById(R.id.player_loop).performClick();
        assertNotEquals(PlayerConstants.LoopState.OFF, controller.getLoopState());

        // the theme's link colours show a disabled album link in the light text colour
        assertEquals(FanApp.getInstance().getColor(R.color.bcTextLight),
                new NowPlayingTheme.Theme().getTextColors().getColorForState(new int[0], 0));
    }

    @Test
    public void anAlbumKeepsItsSeekBarAndShuffle() throws Exception {
        // an album's queue is no radio: once the player row holds the track, it still seeks and shuffles
        assertTrue(FanTestSession.idleUntil(() -> {
            NowPlayingPlayerView player = panel.findViewById(R.id.player);
            return player != null && player.currentTrack != null && player.currentTrack.getTrackID() == 4016;
        }, 5000));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.player_seek_bar).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.player_shuffle).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.now_playing_via_radio).getVisibility());
    }

    @Test
    public void theQueuePageListsWhatIsAddedAndADragReordersIt() throws Exception {
        // an album added from the collection makes the queue the fan's own: it lists what is next
        assertNull(FanTestSession.syncCollection());
        controller.enqueueCollectionItem("a3003", null);
        ((ViewPager) panel.findViewById(R.id.now_playing_pager)).setCurrentItem(1);
        QueueFragment[] shown = new QueueFragment[1];
        List<QueueAdapter.SwipeableTrackViewHolder> next = new ArrayList<>();
        // what follows the playing track (Bow Wave, unless Gangway already ran out, then Tin Roof and
        // Moss): the rows of the queue page, laid out at a size that shows them all
        assertTrue(FanTestSession.idleUntil(() -> {
            for (Fragment fragment : ((RootActivity) panel.getContext()).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof QueueFragment && fragment.isResumed()) {
                    shown[0] = (QueueFragment) fragment;
                }
            }
            next.clear();
            if (shown[0] == null) {
                return false;
            }
            RecyclerView rows = shown[0].recyclerView;
            rows.setItemAnimator(null);
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 3000);
            for (int i = 0; i < rows.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = rows.getChildViewHolder(rows.getChildAt(i));
                if (holder instanceof QueueAdapter.SwipeableTrackViewHolder) {
                    next.add((QueueAdapter.SwipeableTrackViewHolder) holder);
                }
            }
            Integer current = controller.getQueue().getCurrentIndex();
            return current != null && next.size() == controller.getQueue().getTrackIds().size() - 1 - current;
        }, 5000));
        QueueFragment queue = shown[0];
        RecyclerView list = queue.recyclerView;
        next.sort(Comparator.comparingInt(RecyclerView.ViewHolder::getAbsoluteAdapterPosition));

        // Moss dragged above Tin Roof
        int last = next.size() - 1;
        List<Long> order = new ArrayList<>(controller.getQueue().getTrackIds());
        long playing = controller.getActiveTrack().getTrackID();
        assertTrue(queue.dragCallback.onMove(list, next.get(last), next.get(last - 1)));
        queue.dragCallback.clearView(list, next.get(last));
        Collections.swap(order, order.size() - 1, order.size() - 2);
        assertEquals(List.of(4012L, 4011L), order.subList(order.size() - 2, order.size()));
        assertEquals(order, controller.getQueue().getTrackIds());
        assertEquals("the playing track plays on", playing, controller.getActiveTrack().getTrackID());

        // a tap on a queued track plays it
        queue.adapterListener.onTrackSelected(controller.getQueue().copyTracks().get(order.size() - 2).getQueueItemID());
        assertTrue(PlayerTestHost.waitForPlaying(4012));
    }
}
