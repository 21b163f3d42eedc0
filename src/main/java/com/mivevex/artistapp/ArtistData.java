package com.mivevex.artistapp;

import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The artist app's data on this device.
 */
public final class ArtistData {

    /**
     * The file SyncController writes each successful sync result to.
     */
    private static final String SYNC_FILE = "last_successful_sync.json";

    /**
     * Loads the user and band data of the last successful sync, so the app has them before the
     * next sync ends. Does nothing while logged out or when there is no readable file.
     */
    public static void refreshAll() {
        File file = new File(Platform.getConfiguration().getDataDirectory(), SYNC_FILE);
        if (!file.exists() || !Login.getInstance().isLoggedIn()) {
            return;
        }
        SyncController.SyncResult result;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            result = BCGson.getCustomGson().fromJson(reader, SyncController.SyncResult.class);
        } catch (IOException | JsonParseException e) {
            BCLog.dataLog.warn(e, "could not read the last sync result");
            return;
        }
        SyncModule.SyncResponse resp = result == null ? null : result.response;
        // Only results with a band and all of its sections are written.
        if (resp == null || resp.user == null || resp.band == null || resp.merch == null) {
            return;
        }
        User.setLoggedIn(resp.user);
        resp.user.updateBand(resp.band);
        Band band = resp.user.getSelectedBand();
        band.getMerchItems().update(result.date, resp.merch.getItems());
        band.getStats().update(result.date, resp.graphs);
        band.getOutstandingOrders().update(result.date, resp.unshippedOrders);
        band.getFans().update(result.date, resp.fans);
        band.getActivityFeed().update(result.date, resp.activityFeed);
        band.getMessages().update(result.date, resp.messages);
    }
}
