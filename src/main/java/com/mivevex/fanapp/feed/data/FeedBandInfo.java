/*
 * Band data from a feed response, filled in by JSON parsing and read only through getters, with no
 * setters.
 */
package com.mivevex.fanapp.feed.data;

import util.ObjectUtils;

/**
 * Container for band data.
 */
public class FeedBandInfo {
    private long bandID;
    private String name;
    private String location;
    private String URL;
    private Long imageID;
    private Long latestArtID;
    private int genreID;
    private boolean followed;
    private boolean noIndex;

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their band IDs match, whatever their other fields hold;
        // hashCode uses only the same ID, so both work together for map and set keys.
        return (obj instanceof FeedBandInfo && ((FeedBandInfo)obj).getID() == getID());
    }

    public int getGenreID() {
        return genreID;
    }

    public long getID() {
        return bandID;
    }

    public Long getImageID() {
        return imageID;
    }

    public Long getLatestArtID() { return latestArtID; }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getURL() {
        return URL;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(FeedBandInfo.class, getID());
    }

    public boolean isFollowed() {
        return followed;
    }

    public boolean isNoIndex() {
        return noIndex;
    }
}
