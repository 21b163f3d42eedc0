package com.mivevex.artistapp.data;

import java.util.Collections;
import java.util.List;

/**
 * The logged-in user of the artist app and the bands they run. The bands list and the selected
 * band are local state, kept when a sync refreshes the user.
 */
public class User {

    private static volatile User sCurrent;

    private long mUserID;
    private String mName;

    private transient List<Band> mBands = Collections.emptyList();
    private transient Band mSelectedBand;

    /**
     * Null while logged out.
     */
    public static User current() {
        return sCurrent;
    }

    /**
     * Null logs out.
     */
    public static void setLoggedIn(User user) {
        sCurrent = user;
    }

    /**
     * Replaces the logged-in user with a newer copy from the server, keeping the bands and the
     * selected band.
     */
    public static void refreshLoggedInUser(User user) {
        User current = sCurrent;
        if (current != null && user != null) {
            user.mBands = current.mBands;
            user.mSelectedBand = current.mSelectedBand;
        }
        sCurrent = user;
    }

    public long getID() {
        return mUserID;
    }

    public String getName() {
        return mName;
    }

    /**
     * The bands to choose from when the login answer names several.
     */
    public List<Band> getBands() {
        return mBands;
    }

    public void setBands(List<Band> bands) {
        mBands = bands == null ? Collections.<Band>emptyList() : bands;
    }

    /**
     * Null until a band is selected.
     */
    public Band getSelectedBand() {
        return mSelectedBand;
    }

    /**
     * Selects the band; when it is the band already selected, only its server fields are taken,
     * so its synced sections stay. Returns whether anything changed.
     */
    public boolean updateBand(Band band) {
        if (mSelectedBand != null && mSelectedBand.getId() == band.getId()) {
            return mSelectedBand.updateFrom(band);
        }
        mSelectedBand = band;
        return true;
    }
}
