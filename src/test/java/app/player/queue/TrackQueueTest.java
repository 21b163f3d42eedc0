/*
 * Exercises TrackQueue under Robolectric by building queues from throwaway TrackInfo fixtures made
 * by the static helpers, then asserting what navigation, editing, shuffling and the play-limit
 * check report. Each test starts from a fresh model through the @Before hook. That matters most
 * for the play-limit test, which records plays in the shared ModelController singleton. A queue
 * built with a start index has no current track until initCurrentIndex is called, so most tests
 * call it before moving around.
 */
package app.player.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mivevex.fanapp.model.FanTestSession;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The queue rules the player moves by: next/previous, editing around the playing track, shuffle,
 * and the play-limit check on the track that comes next.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackQueueTest {

    /**
     * Runs before each test so plays and other state one test records in the model cannot leak
     * into the next.
     */
    @Before
    public void freshModel() throws Exception {
        FanTestSession.freshModel();
    }

    /**
     * Builds an unowned track whose id also appears in its title and stream URL. Every other field
     * is the same for all tracks, including the 3004 that the play-limit test passes to
     * startStatUpdate together with track id 2.
     */
    static TrackInfo track(long id) {
        return new TrackInfo(TrackInfo.TrackType.UNOWNED_TALREVIA, id, 2003L, "Track " + id, "Band", 20f,
                "http://127.0.0.1/stream/" + id, null, 3004L, "Crossing", null, 1, false, false, null);
    }

    /**
     * Calls track for each id in order, so tracks(1, 2, 3) yields ids 1, 2, 3, and a call with no
     * ids gives an empty list.
     */
    static List<TrackInfo> tracks(long... ids) {
        List<TrackInfo> list = new ArrayList<>();
        for (long id : ids) {
            list.add(track(id));
        }
        return list;
    }

    @Test
    public void nextAndPreviousFollowTheCurrentTrack() {
        // The second argument is the start index: 1 points at the track with id 2, yet nothing is
        // current until initCurrentIndex runs.
        TrackQueue queue = new TrackQueue(tracks(1, 2, 3), 1);
        assertNull(queue.getCurrentTrack());
        assertEquals(2, queue.getCurrentOrStartTrack().getTrackID());
        // nothing plays yet: "previous" has nothing to go back within
        assertTrue(queue.advance(TrackQueue.Direction.REVERSE));

        // Once initialised on index 1, reverse returns false, the opposite of the call made before
        // initialisation, and the track after the current one is id 3.
        queue.initCurrentIndex();
        assertFalse(queue.advance(TrackQueue.Direction.REVERSE));
        assertEquals(3, queue.getNextTrack().getTrackID());
        assertFalse("the next track has plays left", queue.next());
        assertTrue("previous on a plain track restarts it", queue.handlePrevious());
        assertTrue("a track without chapters moves on", queue.seekNextChapter());

        // copyTracks keeps queue order, so index 2 is id 3. advanceToQueueItem needs both its
        // queue item id and a matching track id, and only the matching pair moves the queue.
        TrackInfo last = queue.copyTracks().get(2);
        assertFalse("an id the queue holds with another track", queue.advanceToQueueItem(last.getQueueItemID(), 99));
        assertTrue(queue.advanceToQueueItem(last.getQueueItemID(), 3));
        // The jump leaves the queue on its last index, so there is no next track and next reports
        // false.
        assertEquals(Integer.valueOf(2), queue.getCurrentIndex());
        assertTrue(queue.isOnLastTrack());
        assertTrue(queue.isAtEnd());
        assertNull(queue.getNextTrack());
        assertFalse(queue.next());

        // After reset the start track is id 1, the head of the list, not the track at the start
        // index given to the constructor.
        queue.reset();
        assertTrue(queue.isResetPending());
        assertTrue(queue.hasPendingTracks());
        assertEquals(1, queue.getStartTrack().getTrackID());
    }

    @Test
    public void removingAndMovingKeepThePlayingTrack() {
        // Starts on index 2, the track with id 3, which each edit below checks is still the
        // playing track.
        TrackQueue queue = new TrackQueue(tracks(1, 2, 3, 4), 2);
        queue.initCurrentIndex();

        // Removing index 0, before the current one, shifts the playing track from index 2 to 1
        // while it stays id 3. Index 7 is out of range and changes nothing, as the unchanged size
        // shows.
        queue.removeTrack(0);
        assertEquals(3, queue.getCurrentTrack().getTrackID());
        assertEquals(Arrays.asList(2L, 3L, 4L), queue.getTrackIds());
        queue.removeTrack(7);
        assertEquals(3, queue.size());

        // Moving the last track (id 4) to the front pushes id 3 from index 1 to 2, so the current
        // index follows the track, not the position.
        queue.moveTrack(2, 0);
        assertEquals(Arrays.asList(4L, 2L, 3L), queue.getTrackIds());
        assertEquals(3, queue.getCurrentTrack().getTrackID());
        assertEquals(Integer.valueOf(2), queue.getCurrentIndex());

        // removing the playing last track leaves the new last one current
        queue.removeTrack(2);
        assertEquals(2, queue.getCurrentTrack().getTrackID());
        assertTrue(queue.isModified());

        // Removing both remaining tracks empties the queue, and an empty queue reports no current
        // track rather than a stale one.
        queue.removeTrack(0);
        queue.removeTrack(0);
        assertFalse(queue.hasTracks());
        assertNull(queue.getCurrentTrack());
    }

    /**
     * Builds a radio show plus two chapter tracks whose ids are id*10 and id*10+1, so show 2 has
     * chapters 20 and 21. The two Chapter metadata values differ only in the last argument, 0
     * versus 30, and the show carries the chapters in its Radio metadata.
     */
    static TrackInfo show(long id) {
        TrackInfo show = TrackInfo.radioTrack(TrackInfo.TrackType.RADIO, id, "Show " + id, 60f);
        List<TrackInfo> chapters = tracks(id * 10, id * 10 + 1);
        chapters.get(0).setMetadata(new TrackMetadata.Chapter(id, 60f, 0f));
        chapters.get(1).setMetadata(new TrackMetadata.Chapter(id, 60f, 30f));
        show.setMetadata(new TrackMetadata.Radio(null, chapters));
        return show;
    }

    @Test
    public void removingThePlayingShowStartsTheNextShowAtItsFirstChapter() {
        // On show 1, seekNextChapter returns false because a second chapter exists. The plain
        // track in the first test returned true instead.
        TrackQueue queue = new TrackQueue(Arrays.asList(show(1), show(2)), 0);
        queue.initCurrentIndex();
        assertFalse("next goes to the show's second chapter", queue.seekNextChapter());

        // Removing the playing show makes show 2 current. The chapter index reads 1 after one
        // seek, so seeking began from chapter 0 of the new show.
        queue.removeTrack(0);
        assertEquals(2, queue.getCurrentTrack().getTrackID());
        assertFalse("next goes to the second chapter of the show now playing", queue.seekNextChapter());
        assertEquals(Integer.valueOf(1), queue.getChapterIndex());
    }

    @Test
    public void shuffleKeepsEveryTrackWithThePlayingOneFirst() {
        // Thirty ids, 100 to 129, make it very unlikely that a shuffle returns the same order,
        // which the order assertion relies on.
        long[] ids = new long[30];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = 100 + i;
        }
        // Start index 7 makes id 107 the playing track, which the shuffled copy must put at index
        // 0.
        TrackQueue queue = new TrackQueue(tracks(ids), 7);
        queue.initCurrentIndex();
        TrackInfo playing = queue.getCurrentTrack();

        // The source ids are distinct, so equal id sets plus equal sizes show the copy neither
        // lost nor duplicated a track.
        TrackQueue shuffled = queue.shuffledCopy();
        assertSame(playing, shuffled.getCurrentTrack());
        assertEquals(Integer.valueOf(0), shuffled.getCurrentIndex());
        assertEquals(new HashSet<>(queue.getTrackIds()), new HashSet<>(shuffled.getTrackIds()));
        assertEquals(queue.size(), shuffled.size());
        assertNotEquals("30 tracks come back in another order", queue.getTrackIds(), shuffled.getTrackIds());
        assertNotEquals(queue.getQueueId(), shuffled.getQueueId());
    }

    @Test
    public void nextStopsBeforeAnUnownedTrackAtItsPlayLimit() {
        // Starts on track 1 so the track next moves toward is id 2, the one the loop below uses
        // up.
        TrackQueue queue = new TrackQueue(tracks(1, 2), 0);
        queue.initCurrentIndex();
        ModelController model = ModelController.getInstance();
        // Records PLAY_LIMIT plays with 3004 and 2, the values the track helper gives track 2, so
        // that track reaches its limit.
        for (int i = 0; i < ModelController.DownloadStatus.PLAY_LIMIT; i++) {
            model.startStatUpdate("a", 3004, 2, "c");
        }
        final TrackInfo[] limited = new TrackInfo[1];
        // The callback is held only through a WeakReference, so this local variable keeps it
        // reachable while next runs. It stores the track it receives so the test can check that it
        // was track 2.
        PlayerController.PlayLimitCallback callback = track -> limited[0] = track;
        PlayerController.getInstance().playLimitCallback = new WeakReference<>(callback);
        // next returns true when it stops before the limited track, unlike the false it returned
        // when the next track had plays left.
        assertTrue(queue.next());
        assertEquals(2, limited[0].getTrackID());
    }
}
