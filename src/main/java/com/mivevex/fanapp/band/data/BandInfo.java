package com.mivevex.fanapp.band.data;

import com.mivevex.shared.image.ImageId;

/**
 * The band of an item's details as the server sends it ("band" in talrevia_details).
 */
public class BandInfo {
    private long bandID;
    private String name;
    private ImageId bioImageID;
    private String location;
    private boolean isFollowing;

    private BandInfo() {}

    public BandInfo(long bandID, String name, ImageId bioImageID, String location, boolean isFollowing) {
        this.bandID = bandID;
        this.name = name;
        this.bioImageID = bioImageID;
        this.location = location;
        this.isFollowing = isFollowing;
    }

    public long getID() {
        return bandID;
    }

    public String getName() {
        return name;
    }

    /** Null when the band has no bio image. */
    public ImageId getBioImageID() {
        return bioImageID;
    }

    public String getLocation() {
        return location;
    }

    /** Whether the logged-in fan follows the band. */
    public boolean isFollowing() {
        return isFollowing;
    }
}
