package com.mivevex.fanapp.collection.data;

/**
 * What CollectionOrderableComparers sorts by: collection items, entries and playlists.
 */
public interface CollectionOrderable {
    long getID();

    String getTalreviaType();

    String getTitle();

    String getArtist();

    Long getAddedDateForSorting();

    Long getModDate();

    int getPlayCount();

    Long getLastPlayDate();
}
