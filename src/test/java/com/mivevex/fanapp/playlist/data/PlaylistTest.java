/*
 * Plain JUnit checks on Playlist, with no Android runtime. Tracks and playlists are built with
 * fixed constructor arguments; only a track's ID, playlist item ID and number vary, and the
 * playlist's ID is 7. checkDuplicates is shown giving null, SINGLE, PARTIAL or MULTIPLE depending
 * on how many incoming IDs the playlist already has. Moves and removals renumber the tracks from 1
 * in list order.
 */
package com.mivevex.fanapp.playlist.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivevex.fanapp.collection.data.CollectionTrack;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rules of editing a playlist: the duplicate check before adding tracks, and the numbering kept
 * while tracks are moved and removed.
 */
public class PlaylistTest {

    private static CollectionTrack track(long id, Long itemId, int number) {
        // The itemId argument is the playlist item ID that moveTrack and removeTrack look tracks
        // up by.
        return new CollectionTrack(id, "Track " + id, "Artist", 1, "Band", null, null, 7L, itemId, null, null, null, null, null,
                number, false, 60f, null, null, 0f, 0, null, null, null, null, true);
    }

    private static Playlist playlist(CollectionTrack... tracks) {
        // The tracks go into an ArrayList because a list from Arrays.asList can't grow or shrink,
        // and the tests add and remove tracks.
        return new Playlist(7, 70L, "List", null, null, 0, 0, new ArrayList<>(Arrays.asList(tracks)), 0, null, true, null);
    }

    private static List<Long> ids(Playlist playlist) {
        List<Long> ids = new ArrayList<>();
        for (CollectionTrack t : playlist.getTracks()) {
            ids.add(t.getID());
        }
        return ids;
    }

    private static List<Integer> numbers(Playlist playlist) {
        List<Integer> numbers = new ArrayList<>();
        for (CollectionTrack t : playlist.getTracks()) {
            numbers.add(t.getTrackNumber());
        }
        return numbers;
    }

    @Test
    public void duplicateCheckBeforeAdding() {
        Playlist p = playlist(track(1, 11L, 1), track(2, 12L, 2));
        // Null comes back when no incoming ID is in the playlist, including when the playlist is
        // empty.
        assertNull(Playlist.checkDuplicates(p, Arrays.asList(track(3, null, 0), track(4, null, 0))));
        assertNull(Playlist.checkDuplicates(playlist(), Collections.singletonList(track(1, null, 0))));
        // One incoming track that is already present gives SINGLE.
        assertEquals(Playlist.DuplicateCheckResult.SINGLE, Playlist.checkDuplicates(p, Collections.singletonList(track(1, null, 0))));
        // Some, but not all, of several incoming tracks already present gives PARTIAL; here that
        // is 1 of [1, 3], and below 1 and 2 of [1, 2, 3].
        assertEquals(Playlist.DuplicateCheckResult.PARTIAL, Playlist.checkDuplicates(p, Arrays.asList(track(1, null, 0), track(3, null, 0))));
        assertEquals(Playlist.DuplicateCheckResult.PARTIAL,
                Playlist.checkDuplicates(p, Arrays.asList(track(1, null, 0), track(2, null, 0), track(3, null, 0))));
        // Several incoming tracks, all already present, give MULTIPLE.
        assertEquals(Playlist.DuplicateCheckResult.MULTIPLE, Playlist.checkDuplicates(p, Arrays.asList(track(2, null, 0), track(1, null, 0))));

        // adding only the missing ones skips the duplicate and re-parents the copy as a new item
        p.addMissingTracks(Arrays.asList(track(2, 99L, 0), track(3, 98L, 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L), ids(p));
        // The added copy of track 3 loses its item ID 98 and takes the playlist's ID 7.
        assertNull(p.getTracks().get(2).getPlaylistItemID());
        assertEquals(Long.valueOf(7), p.getTracks().get(2).getPlaylistID());
        // addTracks does no duplicate check, so track 1 is appended a second time.
        p.addTracks(Collections.singletonList(track(1, 97L, 0)));
        assertEquals(Arrays.asList(1L, 2L, 3L, 1L), ids(p));
    }

    @Test
    public void moveAndRemoveKeepTheNumbering() {
        Playlist p = playlist(track(1, 11L, 1), track(2, 12L, 2), track(3, 13L, 3), track(4, 14L, 4));
        // The track at index 3 (ID 4) moves to index 1; the numbers are then reassigned as 1 to 4.
        p.moveTrack(p.getTracks().get(3), 1);
        assertEquals(Arrays.asList(1L, 4L, 2L, 3L), ids(p));
        assertEquals(Arrays.asList(1, 2, 3, 4), numbers(p));

        // The argument is a playlist item ID: 11 belongs to track 1, and its former index, 0, is
        // returned.
        assertEquals(0, p.removeTrack(11L));
        assertEquals(Arrays.asList(4L, 2L, 3L), ids(p));
        assertEquals(Arrays.asList(1, 2, 3), numbers(p));
        // An unknown item ID, like any ID in an empty playlist, returns -1 and changes nothing.
        assertEquals(-1, p.removeTrack(55L));
        assertEquals(-1, playlist().removeTrack(11L));

        // a track without an item id (never saved) can't be moved
        p.moveTrack(track(9, null, 0), 0);
        // The unsaved track has no item ID, so the move leaves the order as it was.
        assertEquals(Arrays.asList(4L, 2L, 3L), ids(p));
    }
}
