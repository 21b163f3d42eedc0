package com.mivevex.artistapp.data;

import java.util.Objects;

/**
 * A band the user runs. The id and name come from the server; the sections hold what the syncs
 * of the band brought and are kept on this object across syncs.
 */
public class Band {

    private long mBandID;
    private String mName;

    private final transient SyncedItems<Object> mMerchItems = new SyncedItems<>();
    private final transient BandStats mStats = new BandStats();
    private final transient SyncedItems<MerchOrder> mOutstandingOrders = new SyncedItems<>();
    private final transient SyncedItems<Object> mFans = new SyncedItems<>();
    private final transient SyncedItems<Object> mActivityFeed = new SyncedItems<>();
    private final transient SyncedItems<Object> mMessages = new SyncedItems<>();

    public long getId() {
        return mBandID;
    }

    public String getName() {
        return mName;
    }

    /**
     * Takes the server fields of the same band from a newer copy; returns whether they changed.
     */
    public boolean updateFrom(Band band) {
        if (Objects.equals(mName, band.mName)) {
            return false;
        }
        mName = band.mName;
        return true;
    }

    public SyncedItems<Object> getMerchItems() {
        return mMerchItems;
    }

    public BandStats getStats() {
        return mStats;
    }

    public SyncedItems<MerchOrder> getOutstandingOrders() {
        return mOutstandingOrders;
    }

    public SyncedItems<Object> getFans() {
        return mFans;
    }

    public SyncedItems<Object> getActivityFeed() {
        return mActivityFeed;
    }

    public SyncedItems<Object> getMessages() {
        return mMessages;
    }
}
