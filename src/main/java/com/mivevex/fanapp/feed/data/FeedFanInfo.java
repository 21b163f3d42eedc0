/*
 * Fan data from a feed response, read from JSON with some fields mapped to different JSON names;
 * FeedResponse attaches it to stories by fan ID. Only the following flag can change after parsing.
 */
package com.mivevex.fanapp.feed.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import util.ObjectUtils;
import util.StringUtils;

    /**
     *
     * Data container for a fan user referenced in a feed story.
     *
     */
public class FeedFanInfo {
    private long fanID;
    private String username;
    private String name;
    private String location;
    private String bio;
    private Long imageID;
    private boolean isMontageImage;
    private Long bannerImageID;
    private boolean bannerIsCustom;
    private int bannerAlign;
    /**
     * Read from the JSON name "followed"; setFollowing changes it after parsing.
     */
    @SerializedName("followed")
    private boolean isFollowing;
    private int favGenreID;
    @SerializedName("fav_genre_name")
    private String favoriteGenreName;
    /**
     * Art IDs from the JSON field "collection_data"; the field stays null when the JSON leaves it
     * out.
     */
    @SerializedName("collection_data")
    private List<Long> collectionArtIDs;

    private int followsInCommon;
    private int numItemsInCommon;

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use the fan ID only, so two copies of one fan with different
        // follow flags are still equal.
        return (obj instanceof FeedFanInfo && getID() == ((FeedFanInfo)obj).getID());
    }

    public int getBannerAlign() {
        return bannerAlign;
    }

    public Long getBannerImageID() {
        return bannerImageID;
    }

    public String getBio() {
        return bio;
    }

    public List<Long> getCollectionArtIDs() {
        return collectionArtIDs;
    }

    public String getDisplayName() {
        // Falls back to the username whenever StringUtils.isEmpty reports the name empty; for name
        // "" and username "x" the result is "x".
        if(StringUtils.isEmpty(getName())) {
            return getUsername();
        }
        return getName();
    }

    public int getFavGenreID() {
        return favGenreID;
    }

    public String getFavoriteGenreName() {
        return favoriteGenreName;
    }

    public int getFollowsInCommon() {
        return followsInCommon;
    }

    public long getID() {
        return fanID;
    }

    public Long getImageID() {
        return imageID;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public int getNumItemsInCommon() {
        return numItemsInCommon;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(FeedFanInfo.class, getID());
    }

    public boolean isBannerCustom() {
        return bannerIsCustom;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isMontageImage() {
        return isMontageImage;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }
}
