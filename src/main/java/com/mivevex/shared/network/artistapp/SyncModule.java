package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.ArtistPushNotifications;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.artistapp.data.MerchType;
import com.mivevex.artistapp.data.User;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

/**
 * Builds the artist app's sync requests: the one made at login and the repeated one for the
 * selected band. Both need authentication.
 */
public class SyncModule {

    private final API mAPI;

    public SyncModule(API api) {
        mAPI = api;
    }

    /**
     * Everything a sync returns. A login answer may carry the user's bands list instead of a band;
     * with a band, all of its sections are present.
     */
    public static class SyncResponse extends EmptyResponse {
        public User user;
        public List<Band> bands;
        public Band band;
        public ServerInfo serverInfo;
        public Merch merch;
        public Graphs.GsonSerialization graphs;
        public List<MerchOrder> unshippedOrders;
        /**
         * The fans, activity feed and messages entries are left as untyped Objects.
         */
        public List<Object> fans;
        public List<Object> activityFeed;
        public List<Object> messages;
    }

    /**
     * The band's merch: the merch types the store knows and the band's merch items.
     */
    public static class Merch {
        private List<MerchType> mTypes;
        private List<Object> mItems;

        public List<MerchType> getTypes() {
            return mTypes;
        }

        public List<Object> getItems() {
            return mItems;
        }
    }

    public static class SyncParams {
        /**
         * Null on a login sync, which finds the user's bands itself.
         */
        private final Long mBandID;
        /**
         * Null unless an admin impersonates a user.
         */
        private final Long mImpersonatedUserID;
        private final Date mSyncDate;
        private final ArtistPushNotifications.PushParams mPushParams;
        /**
         * Null on a band sync.
         */
        private final Boolean mFirstTimeLogin;

        private SyncParams(Long bandID, Long impersonatedUserID, Date syncDate, ArtistPushNotifications.PushParams pushParams, Boolean firstTimeLogin) {
            mBandID = bandID;
            mImpersonatedUserID = impersonatedUserID;
            mSyncDate = syncDate;
            mPushParams = pushParams;
            mFirstTimeLogin = firstTimeLogin;
        }
    }

    /**
     * An impersonatedID of 0 or less means no impersonation.
     */
    public GsonRequest<SyncResponse> loginSync(long impersonatedID, Date requestDate, ArtistPushNotifications.PushParams pushParams, boolean firstLogin) {
        GsonRequest<SyncResponse> request = mAPI.createRequest("api/artistapp/2/login_sync", TypeToken.get(SyncResponse.class));
        request.setParams(new SyncParams(null, impersonatedID > 0 ? impersonatedID : null, requestDate, pushParams, firstLogin));
        request.setRequiresAuth(true);
        return request;
    }

    public GsonRequest<SyncResponse> bandSync(long bandID, Date syncDate, ArtistPushNotifications.PushParams pushParams) {
        GsonRequest<SyncResponse> request = mAPI.createRequest("api/artistapp/2/band_sync", TypeToken.get(SyncResponse.class));
        request.setParams(new SyncParams(bandID, null, syncDate, pushParams, null));
        request.setRequiresAuth(true);
        return request;
    }
}
