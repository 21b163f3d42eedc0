/*
 * Holds the count of new followers, read from the JSON key followers, along with a sinceDate value
 * that callers set.
 */
package com.mivevex.fanapp.sync.data;

import com.google.gson.annotations.SerializedName;

public class SocialNewCounts {
    @SerializedName("followers")
    private int newFollowers;
    private long sinceDate;

    public SocialNewCounts() {}

    public SocialNewCounts(int newFollowers) {
        this.newFollowers = newFollowers;
    }

    public static SocialNewCounts empty() {
        return new SocialNewCounts(0);
    }

    /**
     * Copies only the follower count; the copy's sinceDate starts at 0.
     */
    public SocialNewCounts copy() {
        return new SocialNewCounts(newFollowers);
    }

    public int getNewFollowers() {
        return newFollowers;
    }

    public long getSinceDate() {
        return sinceDate;
    }

    public void setNewFollowers(int newFollowers) {
        this.newFollowers = newFollowers;
    }

    public void setSinceDate(long sinceDate) {
        this.sinceDate = sinceDate;
    }
}
