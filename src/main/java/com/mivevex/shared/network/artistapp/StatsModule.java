/*
 * Builds authenticated requests for a band's statistics: graphs, sales and plays between date
 * bounds. Each method gets a request for one endpoint and response type from the shared API
 * object, fills a StatsParams through one of its two constructors and marks the request as
 * requiring auth. The graphs call sets an artist band ID and an end date. The sales and plays
 * calls set start and end dates plus an optional type, leaving the artist band ID null.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class StatsModule {

    private final API mAPI;

    public StatsModule(API api) {
        mAPI = api;
    }

    /**
     * Play rows are typed only as Object, so callers must check each element's type themselves.
     */
    public static class PlaysResponse extends EmptyResponse {
        private List<Object> mTralbums;

        public List<Object> getTralbums() {
            return mTralbums;
        }
    }

    public static class GraphsResponse extends EmptyResponse {
        private Graphs.GsonSerialization mGraphs;

        public Graphs.GsonSerialization getGraphs() {
            return mGraphs;
        }
    }

    public static class SalesResponse extends EmptyResponse {
        private List<Object> mItems;

        public List<Object> getItems() {
            return mItems;
        }
    }

    /**
     * Shared arguments of all three calls; which constructor is used decides which fields stay
     * null.
     */
    public static class StatsParams {

        private final long mBandID;
        private final Long mArtistBandID;

        private final Date mEndDate;
        private final Date mStartDate;

        private final String mType;

        /**
         * artistBandID is boxed from a primitive here, so this form always carries a value for it,
         * while the start date and type stay null.
         */
        public StatsParams(long bandID, long artistBandID, Date endDate) {
            mBandID = bandID;
            mArtistBandID = artistBandID;

            mEndDate = endDate;

            mStartDate = null;
            mType = null;
        }

        public StatsParams(long bandID, Date startDate, Date endDate, String type) {

            mBandID = bandID;
            mStartDate = startDate;
            mEndDate = endDate;

            mType = type;

            mArtistBandID = null;
        }
    }

    /**
     * beforeDate fills the end-date slot of the params.
     */
    public GsonRequest<GraphsResponse> filteredGraphs(long bandID, long artistBandID, Date beforeDate) {
        GsonRequest<GraphsResponse> request = mAPI.createRequest("api/artistapp/2/stats_graphs", TypeToken.get(GraphsResponse.class));
        request.setParams(new StatsParams(bandID, artistBandID, beforeDate));
        request.setRequiresAuth(true);
        return request;
    }

    public GsonRequest<SalesResponse> sales(long bandID, Date beforeDate, Date afterDate) {
        GsonRequest<SalesResponse> request = mAPI.createRequest("api/artistapp/3/stats_sales", TypeToken.get(SalesResponse.class));

        // beforeDate goes into the start date and afterDate into the end date, with no type.
        request.setParams(new StatsParams(bandID, beforeDate, afterDate, null));
        request.setRequiresAuth(true);

        return request;
    }

    /**
     * type must not be null, because its apiParam is read directly.
     */
    public GsonRequest<PlaysResponse> plays(long bandID, Date beforeDate, Date afterDate, BandStats.StatsType type) {
        GsonRequest<PlaysResponse> request = mAPI.createRequest("api/artistapp/2/stats_plays", TypeToken.get(PlaysResponse.class));

        request.setParams(new StatsParams(bandID, beforeDate, afterDate, type.apiParam));
        request.setRequiresAuth(true);

        return request;
    }

}
