package com.mivevex.artistapp.data;

import java.util.Date;

/**
 * A band's stats graphs as of one sync or stats request.
 */
public class Graphs {
    public final Date date;
    public final GsonSerialization data;

    public Graphs(Date date, GsonSerialization data) {
        this.date = date;
        this.data = data;
    }

    /**
     * The graphs block of a sync or stats_graphs answer: sales and revenue per day from the start
     * date on, and the follower count.
     */
    public static class GsonSerialization {
        private Date mStartDate;
        private Date mEndDate;
        private long[] mSales;
        private double[] mRevenue;
        private int mFollowers;

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

        public long[] getSales() {
            return mSales;
        }

        public double[] getRevenue() {
            return mRevenue;
        }

        public int getFollowers() {
            return mFollowers;
        }
    }
}
