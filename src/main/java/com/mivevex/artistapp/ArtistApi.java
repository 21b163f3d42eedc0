package com.mivevex.artistapp;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.artistapp.SyncModule;

import java.util.Date;

/**
 * The artist app's calls to the web API.
 */
public class ArtistApi {

    private static ArtistApi instance;

    private final SyncModule mSync;

    private ArtistApi(API api) {
        mSync = new SyncModule(api);
    }

    public static synchronized ArtistApi getInstance() {
        if (instance == null) {
            instance = new ArtistApi(API.getInstance());
        }
        return instance;
    }

    /**
     * The sync made at login; an impersonatedID of 0 or less means no impersonation.
     */
    public ApiRequest<SyncModule.SyncResponse> loginSync(long impersonatedID, Date requestDate, ArtistPushNotifications.PushParams pushParams, boolean firstLogin) {
        return mSync.loginSync(impersonatedID, requestDate, pushParams, firstLogin);
    }

    /**
     * The repeated sync of one band.
     */
    public ApiRequest<SyncModule.SyncResponse> bandSync(long bandID, Date syncDate, ArtistPushNotifications.PushParams pushParams) {
        return mSync.bandSync(bandID, syncDate, pushParams);
    }
}
