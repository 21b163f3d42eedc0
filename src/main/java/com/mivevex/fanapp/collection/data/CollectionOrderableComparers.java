/*
 * Compares one fixed item, first, against a second CollectionOrderable under several sort keys; a
 * negative result puts first ahead. Dates and play counts sort newest or highest first and names
 * sort alphabetically. Where a key can be null, an item without that value goes after one that has
 * it. Ties fall back to other keys, and the chains end in compareByCollectionID.
 * compareByDownloadDate reads download dates from the shared AudioCache instance.
 */
package com.mivevex.fanapp.collection.data;

import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;

import java.text.Normalizer;

public class CollectionOrderableComparers {
    
    private final CollectionOrderable first;
    
    public CollectionOrderableComparers(CollectionOrderable first) {
        this.first = first;
    }
    
    /**
     * Orders by ascending ID, so IDs 5 and 9 give -1; when the IDs are equal, it returns -1 if
     * first is of type "a" and 1 otherwise.
     */
    private int compareByCollectionID(CollectionOrderable second) {
        long collectionID1 = first.getID();
        long collectionID2 = second.getID();

        // list albums on top if ids equal
        if (collectionID1 == collectionID2)
            return first.getTalreviaType().equals("a") ? -1 : 1;

        return collectionID1 < collectionID2 ? -1 : 1;
    }

    public int compareByAddedDate(CollectionOrderable second) {
        Long date1 = first.getAddedDateForSorting();
        Long date2 = second.getAddedDateForSorting();

        if (date1 == null && date2 == null)
            return compareByCollectionID(second);

        if (date2 == null)
            return -1;
        else if (date1 == null)
            return 1;

        // Sorts newest first by comparing date2 with date1: for dates 200 and 100,
        // 100.compareTo(200) is negative, so the newer first item leads.
        if (date1.equals(date2))
            return compareByCollectionID(second);
        else
            return date2.compareTo(date1);
    }

    // for sorting by artist
    public int compareByArtist(CollectionOrderable second) {
        if (first.getArtist() == null && second.getArtist() == null)
            return compareByTitle(second);

        if (second.getArtist() == null)
            return -1;
        else if (first.getArtist() == null)
            return 1;

        // NFD splits an accented letter into a base letter and a combining mark before
        // lowercasing, so Élan starts with e and sorts among the e names rather than after z.
        String artistName1 = Normalizer.normalize(first.getArtist(), Normalizer.Form.NFD).toLowerCase();
        String artistName2 = Normalizer.normalize(second.getArtist(), Normalizer.Form.NFD).toLowerCase();

        int nameCompare = artistName1.compareTo(artistName2);
        if (nameCompare != 0)
            return nameCompare;
        else
            return compareByAddedDate(second);
    }

    public int compareByDownloadDate(CollectionOrderable second) {
        AudioCache audioCache   = AudioCache.getInstance();
        // Builds the same type-plus-ID key as getTalreviaKey, for example a42, to look each item
        // up in the cache; an item with no cache entry or no download date counts as having no
        // date.
        CacheItem  firstAlbum  = audioCache.getEntryByKey("" + first.getTalreviaType() + first.getID());
        CacheItem  secondAlbum = audioCache.getEntryByKey("" + second.getTalreviaType() + second.getID());

        Long firstDate  = firstAlbum  == null ? null : firstAlbum.getDownloadDate();
        Long secondDate = secondAlbum == null ? null : secondAlbum.getDownloadDate();

        // When neither item has a download date, the added date decides; equal download dates go
        // straight to compareByCollectionID.
        if (firstDate == null && secondDate == null)
            return compareByAddedDate(second);

        if (secondDate == null)
            return -1;
        else if (firstDate == null)
            return 1;

        if (firstDate.equals(secondDate))
            return compareByCollectionID(second);
        else
            return secondDate.compareTo(firstDate);
    }

    public int compareByModDate(CollectionOrderable second) {
        Long date1 = first.getModDate();
        Long date2 = second.getModDate();

        if (date1 == null && date2 == null)
            return compareByCollectionID(second);

        if (date2 == null)
            return -1;
        else if (date1 == null)
            return 1;

        if (date1.equals(date2))
            return compareByCollectionID(second);
        else
            return date2.compareTo(date1);
    }

    public int compareByPlayCount(CollectionOrderable second) {
        int playCount1 = first.getPlayCount();
        int playCount2 = second.getPlayCount();

        if (playCount1 == playCount2)
            return compareByPlayDate(second);
        else
            return playCount2 - playCount1;
    }

    // for sorting by last play date
    public int compareByPlayDate(CollectionOrderable second) {
        Long playDate1 = first.getLastPlayDate();
        Long playDate2 = second.getLastPlayDate();

        // Falls back to the added date both when neither item has been played and when both were
        // last played at the same time.
        if (playDate1 == null && playDate2 == null)
            return compareByAddedDate(second);

        if (playDate2 == null)
            return -1;
        else if (playDate1 == null)
            return 1;

        if (playDate1.equals(playDate2))
            return compareByAddedDate(second);
        else
            return playDate2.compareTo(playDate1);
    }

    // for sorting by name
    public int compareByTitle(CollectionOrderable second) {
        String albumTitle1 = Normalizer.normalize(first.getTitle(), Normalizer.Form.NFD).toLowerCase();
        String albumTitle2 = Normalizer.normalize(second.getTitle(), Normalizer.Form.NFD).toLowerCase();

        int nameCompare = albumTitle1.compareTo(albumTitle2);
        if (nameCompare != 0)
            return nameCompare;
        else
            return compareByAddedDate(second);
    }
}
