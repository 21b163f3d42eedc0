/*
 * One fan who collected a talrevia, with a name and an image id, plus optional why and favourite
 * track title strings set after construction.
 */
package com.mivevex.fanapp.talrevia.data;

import util.ObjectUtils;

public class TalreviaCollector {

    private long fanID;

    private String name;

    private long imageID;

    private String why;

    private String favTrackTitle;

    private TalreviaCollector() {}

    public TalreviaCollector(long fanID) {
        this.fanID = fanID;
    }

    public TalreviaCollector(long fanID, String name, long imageID) {
        this.fanID = fanID;
        this.name = name;
        this.imageID = imageID;
    }

    @Override
    public boolean equals(Object other) {
        // Identity is the fan id alone. Two collectors with the same fan id but different names or
        // text are equal, so list and set lookups treat them as one.
        return other instanceof TalreviaCollector && ((TalreviaCollector) other).getFanId() == getFanId();
    }

    public long getFanId() {
        return fanID;
    }

    public String getFavTrackTitle() {
        return favTrackTitle;
    }

    public long getImageId() {
        return imageID;
    }

    public String getName() {
        return name;
    }

    public String getWhy() {
        return why;
    }

    @Override
    public int hashCode() {
        // Hashes only the class and the fan id, matching equals().
        return ObjectUtils.hash(TalreviaCollector.class, new Object[]{getFanId()});
    }

    public void setFavTrackTitle(String favTrackTitle) {
        this.favTrackTitle = favTrackTitle;
    }

    public void setWhy(String why) {
        this.why = why;
    }
}
