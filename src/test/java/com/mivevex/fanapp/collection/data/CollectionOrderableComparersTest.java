/*
 * Checks the sort rules of CollectionOrderableComparers by sorting small lists of entries and
 * comparing the resulting key order. Each comparison method becomes a Comparator by wrapping the
 * left element in a comparers object and passing it the right one. The expected keys join type and
 * id, so the entry with type a and id 3 shows as a3.
 */
package com.mivevex.fanapp.collection.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The collection's sort rules: newest first with missing dates last, ties by id (album before
 * track), titles and artists without regard to case or accents, plays then last play.
 */
public class CollectionOrderableComparersTest {

    /**
     * Only type, id, title, artist, added date, play count and last play vary between entries; the
     * other constructor arguments are fixed values no comparison here reads.
     */
    private static CollectionEntry entry(String type, long id, String title, String artist, Long added, int plays, Long lastPlay) {
        return new CollectionEntry(type + ":" + id, type, id, title, artist, 1, null, null, null, null, false, false, added,
                plays, lastPlay, null, 0);
    }

    private static List<String> sorted(Comparator<CollectionOrderable> order, CollectionEntry... entries) {
        // The varargs are copied into an ArrayList so the sort works on its own list. List.sort is
        // stable, so pairs the comparator calls equal keep their input order.
        List<CollectionEntry> list = new ArrayList<>(Arrays.asList(entries));
        list.sort(order);
        List<String> keys = new ArrayList<>();
        for (CollectionEntry e : list) {
            keys.add(e.getTalreviaKey());
        }
        return keys;
    }

    @Test
    public void addedDateNewestFirstWithStableTies() {
        Comparator<CollectionOrderable> byAdded = (a, b) -> new CollectionOrderableComparers(a).compareByAddedDate(b);
        // Trace: 300 (a3) comes first, then the two 200s. Here a2 precedes t2 even though t2 was
        // listed earlier, so the tie is not left to input order. Then comes 100 (a1), and last t9,
        // which has no date despite its larger id.
        assertEquals(Arrays.asList("a3", "a2", "t2", "a1", "t9"), sorted(byAdded,
                entry("a", 1, "A", "X", 100L, 0, null),
                entry("t", 9, "B", "X", null, 0, null),
                entry("t", 2, "C", "X", 200L, 0, null),
                entry("a", 3, "D", "X", 300L, 0, null),
                entry("a", 2, "E", "X", 200L, 0, null)));
    }

    @Test
    public void titlesAndArtistsIgnoreCaseAndAccents() {
        Comparator<CollectionOrderable> byTitle = (a, b) -> new CollectionOrderableComparers(a).compareByTitle(b);
        // A plain case-sensitive compare would put both capitals ahead of apple and put É after Z.
        // Here apple comes first and Élan sits between a and Z.
        assertEquals(Arrays.asList("a2", "a3", "a1"), sorted(byTitle,
                entry("a", 1, "Zed", "X", 1L, 0, null),
                entry("a", 2, "apple", "X", 1L, 0, null),
                entry("a", 3, "Élan", "X", 1L, 0, null)));

        // equal artists fall back to the added date; an unknown artist goes last
        Comparator<CollectionOrderable> byArtist = (a, b) -> new CollectionOrderableComparers(a).compareByArtist(b);
        // The two moss & tin spellings compare equal, so the added date decides, with a5 (20)
        // before a4 (10). Night Ferry follows, and the null artist a7 comes last though it was
        // listed first.
        assertEquals(Arrays.asList("a5", "a4", "a6", "a7"), sorted(byArtist,
                entry("a", 7, "T", null, 1L, 0, null),
                entry("a", 4, "T", "moss & tin", 10L, 0, null),
                entry("a", 5, "T", "Moss & Tin", 20L, 0, null),
                entry("a", 6, "T", "Night Ferry", 30L, 0, null)));
    }

    @Test
    public void playsThenLastPlay() {
        Comparator<CollectionOrderable> byPlays = (a, b) -> new CollectionOrderableComparers(a).compareByPlayCount(b);
        // Plays descending: a1 with 5 comes first. a2 and a3 tie at 2, and the later last play
        // (90, a3) wins. a4, with no plays and no last play, ends the list.
        assertEquals(Arrays.asList("a1", "a3", "a2", "a4"), sorted(byPlays,
                entry("a", 4, "T", "X", 1L, 0, null),
                entry("a", 2, "T", "X", 1L, 2, 50L),
                entry("a", 1, "T", "X", 1L, 5, 10L),
                entry("a", 3, "T", "X", 1L, 2, 90L)));

        Comparator<CollectionOrderable> byPlayDate = (a, b) -> new CollectionOrderableComparers(a).compareByPlayDate(b);
        // Last play alone, newest first: 90, 50, 10, then a4, whose null last play sorts last.
        assertEquals(Arrays.asList("a3", "a2", "a1", "a4"), sorted(byPlayDate,
                entry("a", 4, "T", "X", 1L, 0, null),
                entry("a", 2, "T", "X", 1L, 2, 50L),
                entry("a", 1, "T", "X", 1L, 5, 10L),
                entry("a", 3, "T", "X", 1L, 2, 90L)));
    }
}
