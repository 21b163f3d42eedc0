package com.mivevex.artistapp.data;

import java.util.Date;

/**
 * A band's stats: the graphs of the last sync that changed them.
 */
public class BandStats {

    /**
     * The kind of item whose plays stats_plays returns.
     */
    public enum StatsType {
        Track("t"),
        Album("a");

        /**
         * The type's code in the request.
         */
        public final String apiParam;

        StatsType(String apiParam) {
            this.apiParam = apiParam;
        }
    }

    private Graphs mGraphs;

    /**
     * Null before the first sync.
     */
    public Graphs getGraphs() {
        return mGraphs;
    }

    /**
     * Takes the graphs when they differ from the held ones; returns whether they did.
     */
    public boolean update(Date date, Graphs.GsonSerialization graphs) {
        if (mGraphs != null && SyncedItems.sameJson(mGraphs.data, graphs)) {
            return false;
        }
        mGraphs = new Graphs(date, graphs);
        return true;
    }
}
