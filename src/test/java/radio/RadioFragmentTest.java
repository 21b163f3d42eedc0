/*
 * Tests the radio tab against a stub server and the player's stored resume positions. setUp resets
 * the singletons: the model, the player, and the RadioController's cached episode list and show
 * details, which would otherwise still hold an earlier test's data. It then opens RootActivity on
 * the radio stack and waits until the fragment has details and rows. Progress is simulated by
 * setting the local player's state and position directly and calling notifyStateChanged. A fresh
 * model then shows what was written to storage.
 */
package radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.R;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.model.ContextResume;
import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.PlayerTestHost;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.radio.data.RadioEpisode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import app.player.cache.LocalPlayer;
import stubserver.StubServer;

/**
 * The radio tab (and the player's resume positions): the newest episodes and the newest
 * show's details load from the server, paging ends on an empty page, the play button streams the
 * show, and a show left part-way resumes there.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {
    private StubServer server;
    private ActivityController<RootActivity> host;
    private RadioFragment radio;
    /**
     * A process-wide singleton, shared with every other test in the run.
     */
    private final PlayerController controller = PlayerController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = FanTestSession.startServer();
        FanTestSession.freshModel();
        PlayerTestHost.resetPlayer();
        PlayerTestHost.bindPlayerService();
        // the controller is one per process: drop the shows an earlier test loaded from its server
        for (String name : new String[] {"episodeList", "detailsByShow"}) {
            Field field = RadioController.class.getDeclaredField(name);
            field.setAccessible(true);
            // A field holding a Map is emptied; any other field is set to null, which
            // RadioController is expected to reload from the server.
            if (field.get(RadioController.getInstance()) instanceof Map) {
                ((Map<?, ?>) field.get(RadioController.getInstance())).clear();
            } else {
                field.set(RadioController.getInstance(), null);
            }
        }
        host = Robolectric.buildActivity(RootActivity.class).setup();
        RootActivity root = host.get();
        root.switchToStack(R.id.switcher_radio);
        assertTrue("the radio tab shows the newest show", FanTestSession.idleUntil(() -> {
            // Reassigns the radio field on each poll, because the current fragment may not yet be
            // the radio one.
            radio = root.getCurrentFragment() instanceof RadioFragment ? (RadioFragment) root.getCurrentFragment() : null;
            return radio != null && radio.details != null && !radio.adapter.isEmpty();
        }, 15000));
    }

    @After
    public void tearDown() {
        // Pauses playback before the activity and server go away, so nothing keeps streaming from
        // the stopped server.
        controller.pause();
        host.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void showsTheEpisodesPagesToTheEndAndPlaysTheNewestShow() throws Exception {
        List<Long> shows = new ArrayList<>();
        for (RadioEpisode episode : RadioController.getInstance().getEpisodeList().getEpisodes()) {
            shows.add(episode.getShowId());
        }
        // Newest show first.
        assertEquals(List.of(6003L, 6002L, 6001L), shows);
        assertEquals(6003, radio.details.getShowId());
        assertEquals(2, radio.details.getTracks().size());

        // scrolling to the bottom asks for older episodes: there are none
        radio.loadingMore = true;
        RadioController.getInstance().loadMoreEpisodes(radio.adapter.getPagingKey(), radio);
        // An empty page from the server sets noEpisodes instead of adding rows.
        assertTrue(FanTestSession.idleUntil(() -> radio.noEpisodes, 10000));
        // the full reload that onStart makes keeps the rows as they are
        int rows = radio.adapter.getItemCount();
        radio.onEpisodesLoaded(RadioController.getInstance().getEpisodeList(), null);
        FanTestSession.idleUntil(() -> false, 300);
        assertEquals(rows, radio.adapter.getItemCount());

        // Clicking with the play view as the source starts the newest show, 6003.
        radio.playPauseListener.onClick(radio.playerView);
        assertTrue(PlayerTestHost.waitForPlaying(6003));
        TrackInfo playing = controller.getActiveTrack();
        assertTrue(playing.isRadio());
        // The two tracks of the show's details become two chapters of one radio track.
        assertEquals(2, playing.chapterCount());
        assertTrue(RadioController.getInstance().getShareUrl(6003).toString().endsWith("/radio?show=6003"));
    }

    @Test
    public void aShowLeftPartWayResumesThere() throws Exception {
        radio.playPauseListener.onClick(radio.playerView);
        assertTrue(PlayerTestHost.waitForPlaying(6003));
        // the progress timer's ticks 20 and 21 s in: the first enters the second chapter (from
        // 12 s), the next is kept as the show's resume point
        LocalPlayer player = (LocalPlayer) controller.localPlayer;
        // Sets the player fields directly instead of waiting for real playback ticks.
        player.state = PlayerConstants.PlayerState.PLAYING;
        player.position = 20f;
        controller.notifyStateChanged();
        // At 20 s the queue's chapter index is 1, the second chapter.
        assertEquals(Integer.valueOf(1), controller.getQueue().getChapterIndex());
        player.position = 21f;
        controller.notifyStateChanged();
        controller.pause();

        // Waits for the player's queued background work, so the resume point is written before the
        // model is reloaded.
        PlayerTestHost.awaitSerialTasks();
        FanTestSession.freshModel();
        // "w" plus the show id is the key the resume point is stored under.
        ContextResume resume = ModelController.getInstance().getContextResumeByKey("w6003");
        assertNotNull("the resume point is kept", resume);
        assertEquals(21f, resume.getPosition(), 0.01f);

        // after a restart the play button starts the show where it was left
        PlayerTestHost.resetPlayer();
        List<Float> startedAt = new ArrayList<>();
        // Records only the first event in which show 6003 is active and not stopped: the position,
        // then the current chapter's track id stored as a float.
        Observer observer = (observable, event) -> {
            if (startedAt.isEmpty() && controller.getActiveTrack() != null && controller.getActiveTrack().getTrackID() == 6003
                    && controller.getState() != PlayerConstants.PlayerState.STOPPED) {
                startedAt.add(controller.getCurrentPosition());
                startedAt.add((float) controller.getCurrentTrack().getTrackID());
            }
        };
        PlayerEvents.getInstance().getObservable().addObserver(observer);
        try {
            radio.playPauseListener.onClick(radio.playerView);
            assertTrue(FanTestSession.idleUntil(() -> !startedAt.isEmpty(), 10000));
        } finally {
            // The observable is shared by the whole process, so the observer is removed even if
            // the wait fails.
            PlayerEvents.getInstance().getObservable().deleteObserver(observer);
        }
        assertEquals(21f, startedAt.get(0), 0.01f);
        // 4006 is the track id expected for the show's second chapter.
        assertEquals("in the second chapter", 4006f, startedAt.get(1), 0f);
    }
}
