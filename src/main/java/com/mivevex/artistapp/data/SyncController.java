/*
 * Runs the artist app's data sync: a one-off login sync fetches the user and band data, and a
 * single-thread scheduled executor then repeats a band sync every ten minutes until it is stopped.
 * Network calls run off the main thread, while results are applied to the User and Band models and
 * announced to observers through posts to the dispatcher, which applySyncResponse asserts is the
 * main thread. syncFuture marks the active schedule: each run captures it at start, and a response
 * or error from a run whose captured future no longer matches is dropped. Successful results are
 * written as JSON on the same executor that deletes the file at logout, so writes and deletes
 * never overlap.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.network.ApiRequest;
import com.mivevex.artistapp.ArtistApi;
import com.mivevex.artistapp.ArtistData;
import com.mivevex.artistapp.ArtistPushNotifications;
import com.mivevex.artistapp.ImpersonationState;
import com.mivevex.androix.network.CacheListener;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;
import util.ObjectUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ProtocolException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Provides access to the data fetch & local persistence for this app.
 */
public class SyncController implements Login.LoginListener { // for logging in/out
    public static final BCLog LOG = BCLog.dataLog;
    /**
     * Created eagerly when the class loads, so the constructor's side effects (headers listener,
     * ArtistData refresh) happen the first time the class is touched.
     */
    public static SyncController INSTANCE = new SyncController();
    /**
     * One thread runs scheduled ticks, result persistence and file deletion, so these tasks never
     * run at the same time and queued ones run in submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final NamedObservable syncObservable = new NamedObservable("SyncController.mSyncObservable");
    /**
     * Set when a scheduled run starts and cleared on the dispatcher when its result or error is
     * posted; volatile because background threads and the main thread both write it.
     */
    public volatile Date lastSyncAttemptDate;
    public Date lastSuccessfulSyncDate;
    public SyncResult lastResult;
    /**
     * Non-null only while a repeated sync is scheduled, and guarded by this object's monitor; runs
     * compare it with the value they captured to detect a stop or restart in between.
     */
    public ScheduledFuture syncFuture;

    public static BCLog getLog() {
        return LOG;
    }

    public static SyncController getInstance() {
        return INSTANCE;
    }

    public SyncController() {
        // Constructor side effects run once per instance, normally only through INSTANCE.
        Platform.getConfiguration().setHeadersListener(CacheListener.getInstance());
        ArtistData.refreshAll();
    }

    @Override
    public boolean hasLoggedInUser() {
        return User.current() != null;
    }

    @Override
    public void onLogout() {
        // Stopping first nulls syncFuture, so a scheduled run still in flight drops its result
        // instead of applying it and writing a new file after the delete below.
        stopRepeatedSync();
        lastResult = null;
        deleteSyncFile();
        User.setLoggedIn(null);
    }

    @Override
    public void onForcedLogout(boolean tokenError, String username) {
        onLogout();
    }

    @Override
    public void doLoginSync() throws Login.LoginException, MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // The login sync starts the repeated schedule itself, so allowing it while one exists
        // would break startRepeatedSync's single-schedule rule.
        synchronized (this) {
            if (syncFuture != null) {
                throw new RuntimeException("doLoginSync() called while a sync is already scheduled");
            }
        }
        final Date requestDate = new Date();
        long impersonatedId = ImpersonationState.getInstance().getImpersonatedUserId();
        // Defaults to true when never written; the flag is cleared before the request is sent, so
        // even a failed first login makes every later login send false.
        boolean firstLogin = Platform.getPreferences().getBoolean("com.mivevex.first_time_login", true);
        if (firstLogin) {
            // set pref key so next fetch will have firstTimeLogin key set to false
            Platform.getPreferences().putBoolean("com.mivevex.first_time_login", false);
        }
        final SyncModule.SyncResponse syncResponse;
        ApiRequest<SyncModule.SyncResponse> request = ArtistApi.getInstance().loginSync(impersonatedId, requestDate, ArtistPushNotifications.getInstance().getPushParams(), firstLogin);
        try {
            syncResponse = request.call();
            validateResponse(request, syncResponse, true);
        } catch (GsonErrorResponseException e) {
            // A server error of "no band", in any letter case, is reported as a wrong-account-type
            // login error; every other server error is rethrown unchanged.
            if (e.getError().equalsIgnoreCase("no band")) {
                throw new Login.LoginException(Login.ErrorType.WrongAccountType);
            }
            throw e;
        }
        // Model updates are posted because applySyncResponse asserts the main thread; this method
        // returns before they run.
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                User user = syncResponse.user;
                User.setLoggedIn(user);
                List<Band> bands = syncResponse.bands;
                // When the response carries a bands list, only the list is stored: no band data is
                // applied, no result is notified and repeated sync is not started here.
                if (bands != null) {
                    user.setBands(bands);
                    return;
                }
                boolean didChange = applySyncResponse(requestDate, syncResponse);
                notifySyncResult(requestDate, syncResponse, didChange, null);
                // Passing true puts the first scheduled tick ten minutes after this freshly
                // applied login data.
                startRepeatedSync(true);
            }
        });
    }

    public void deleteSyncFile() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getLog().debug("Deleting cached sync results file", getSyncFile());
                // File.delete also returns false when no file exists, for example after a logout
                // with no successful sync, so this message alone does not mean a write error.
                if (!getSyncFile().delete()) {
                    getLog().info("Failed to delete last successful sync file");
                }
            }
        });
    }

    public final File getSyncFile() {
        File dir = Platform.getConfiguration().getDataDirectory();
        return new File(dir, "last_successful_sync.json");
    }

    public void stopSync() {
        stopRepeatedSync();
    }

    /**
     * Each scheduled tick only registers a push-token callback; the actual sync runs on an
     * AsyncTask thread once the platform reports a token or a token failure.
     */
    public class ScheduledSyncTask implements Runnable {
        public final void runSync(String pushToken) {
            lastSyncAttemptDate = new Date();
            // Kept in a local because the dispatcher can clear lastSyncAttemptDate before this run
            // finishes.
            final Date syncDate = lastSyncAttemptDate;
            final ScheduledFuture scheduledFuture;
            // A null capture means this run started with no schedule, so its success and error
            // results are both discarded below.
            synchronized (SyncController.this) {
                scheduledFuture = syncFuture;
            }

            Throwable syncError = null;
            try {
                getLog().debug("Doing scheduled sync");
                // If the user logged out meanwhile, User.current() is null and this dereference
                // throws; the catch-all takes it and the check below discards it, since onLogout
                // nulls syncFuture before clearing the user.
                Band selectedBand = User.current().getSelectedBand();
                ApiRequest<SyncModule.SyncResponse> request = ArtistApi.getInstance().bandSync(selectedBand.getId(), syncDate, ArtistPushNotifications.getInstance().getPushParams());
                final SyncModule.SyncResponse syncResponse = request.call();
                validateResponse(request, syncResponse, false);
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SyncController.this) {
                            // Checked again on the main thread because stopRepeatedSync may have
                            // run while the request was in flight.
                            if (scheduledFuture == null || syncFuture != scheduledFuture) {
                                return;
                            }
                        }
                        lastSyncAttemptDate = null;
                        User.refreshLoggedInUser(syncResponse.user);
                        boolean didChange = applySyncResponse(syncDate, syncResponse);
                        notifySyncResult(syncDate, syncResponse, didChange, null);
                    }
                });
            } catch (IOException e) {
                syncError = e;
                getLog().debug("Scheduled sync could not connect to server");
            } catch (ResponseCodeException e) {
                syncError = e;
                getLog().warn("Scheduled sync failed with http response code", e.getResponseCode());
            } catch (Exception e) {
                // Only a bare InterruptedException is left unreported; an interrupted socket read
                // arrives as an InterruptedIOException and is reported by the IOException branch
                // above.
                if (e instanceof InterruptedException) {
                    // an interrupt is not reported as a sync error
                    getLog().warn("Scheduled sync was interrupted probably due to concurrent logout");
                } else {
                    syncError = e;
                    getLog().error(e, "Error during scheduled sync");
                }
            }

            // Every failed attempt posts an error result unless the repeated sync was stopped in the
            // meantime, so observers see failures as well as successes.
            synchronized (SyncController.this) {
                if (scheduledFuture == null || syncFuture != scheduledFuture) {
                    syncError = null;
                }
            }
            if (syncError != null) {
                final Throwable finalError = syncError;
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        lastSyncAttemptDate = null;
                        notifySyncResult(syncDate, null, false, finalError);
                    }
                });
            }
        }

        @Override
        public void run() {
            // Registering the callback returns at once, so scheduleWithFixedDelay's ten-minute gap
            // counts from this registration, not from the end of the network call.
            Platform.getConfiguration().setTokenCallback(new Configuration.TokenCallback() {
                @Override
                public void onTokenFailure(final Throwable error) {
                    getLog().error(error, "BootstrapRunnable.run: push token failure, continuing for other sync");
                    // Both callbacks hand the sync to AsyncTask, so a token failure still syncs,
                    // just without a token.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            getLog().error(error, "BootstrapRunnable.run: doBootstrap w/o push token");
                            runSync(null);
                        }
                    });
                }

                @Override
                public void onTokenSuccess(final String token) {
                    getLog().debug("BootstrapRunnable.run: got push token", token);
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            getLog().debug("BootstrapRunnable.run: doBootstrap w/ push token", token);
                            ArtistPushNotifications.getInstance().setToken(token);
                            runSync(token);
                        }
                    });
                }
            });
        }
    }

    public final synchronized void startRepeatedSync(boolean changeImmediately) {
        LOG.debug("Starting repeated sync " + (changeImmediately ? "with" : "without") + " initial delay");
        // An overwritten future could no longer be cancelled, so a second schedule is refused
        // outright.
        if (syncFuture != null) {
            throw new AssertionError("Scheduling sync when one is already scheduled");
        }
        // Example: true gives a first tick after 10 minutes and then one 10 minutes after each
        // tick returns; false runs the first tick at once.
        syncFuture = executor.scheduleWithFixedDelay(new ScheduledSyncTask(), changeImmediately ? 10 : 0, 10, TimeUnit.MINUTES);
    }

    public final synchronized void stopRepeatedSync() {
        if (syncFuture != null) {
            LOG.debug("Stopping repeated sync");
            // cancel(true) interrupts a tick currently running on the executor thread; nulling the
            // field makes in-flight runs on other threads see a mismatch and drop their results.
            syncFuture.cancel(true);
            syncFuture = null;
        }
    }

    /**
     * @return true if anything changed from this sync update.
     */
    public final boolean applySyncResponse(Date syncDate, SyncModule.SyncResponse resp) {
        Platform.assertMainThread();
        // Assumes a logged-in user with a selected band; validateResponse has already ensured
        // resp.band and every section read below are non-null.
        User user = User.current();
        // Each update is stored in its own variable before the final OR, so every section is
        // applied even after one reports a change; a single || chain would short-circuit and skip
        // the rest.
        boolean bandChanged = user.updateBand(resp.band);
        Band b = user.getSelectedBand();
        ServerInfo.update(resp.serverInfo);
        MerchType.setTypes(resp.merch.getTypes());
        boolean merchChanged = b.getMerchItems().update(resp.merch.getItems());
        boolean statsChanged = b.getStats().update(syncDate, resp.graphs);
        boolean unshippedOrdersChanged = b.getOutstandingOrders().update(syncDate, resp.unshippedOrders);
        boolean didFansChange = b.getFans().update(resp.fans);
        boolean didActivityFeedChange = b.getActivityFeed().update(resp.activityFeed);
        boolean didMessagesChange = b.getMessages().update(resp.messages);
        LOG.info("Sync did change band:",
                bandChanged,
                "merch:", merchChanged,
                "stats:", statsChanged,
                "orders:", unshippedOrdersChanged,
                "fans:", didFansChange,
                "feed:", didActivityFeedChange,
                "messages:", didMessagesChange);
        return bandChanged
                || merchChanged
                || statsChanged
                || unshippedOrdersChanged
                || didFansChange
                || didActivityFeedChange
                || didMessagesChange;
    }

    public final void notifySyncResult(Date syncDate, SyncModule.SyncResponse syncResponse, boolean dataChanged, Throwable error) {
        // Example: the previous attempt failed with an IOException and this one succeeds with no
        // data change, so dataChanged is false but the errors differ and the result reports a
        // change; with no previous result errorChanged is false.
        boolean errorChanged = lastResult != null && !ObjectUtils.areEqual(lastResult.error, error);
        lastResult = new SyncResult(syncDate, syncResponse, dataChanged || errorChanged, error);

        if (error == null) {
            lastSuccessfulSyncDate = syncDate;
        }
        // While logged out, lastResult is still replaced but observers hear nothing.
        if (Login.getInstance().isLoggedIn()) {
            syncObservable.notifyObservers(lastResult);
        }
        if (error == null) {
            // Captured in a final local because lastResult may be replaced by the next sync before
            // this task runs.
            final SyncResult result = lastResult;
            // Runs on the executor so file IO stays off the main thread and is queued in order
            // with deleteSyncFile.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    persistResult(result);
                }
            });
        }
    }

    public final void validateResponse(ApiRequest r, SyncModule.SyncResponse resp, boolean isLoginResponse) throws MalformedResponseException {
        // user and serverInfo are required in every response; a login response may carry either a
        // band or a bands list, while a scheduled one must carry a band.
        if (resp.user == null) throw new MalformedResponseException(r, "sync response missing user value");
        if (resp.serverInfo == null) throw new MalformedResponseException(r, "sync response missing serverInfo value");
        if (isLoginResponse) {
            if (resp.band==null && resp.bands==null) throw new MalformedResponseException(r, "login sync response missing both band and bands value");
        } else {
            if (resp.band==null) throw new MalformedResponseException(r, "sync response missing band value");
        }

        // could get less strict if needed. or more strict.
        if (resp.band != null) {
            // Whenever a band is present, every section applySyncResponse dereferences must be
            // present too.
            if (resp.merch == null) throw new MalformedResponseException(r, "sync response missing merch value");
            if (resp.graphs == null) throw new MalformedResponseException(r, "sync response missing graphs value");
            if (resp.unshippedOrders == null) throw new MalformedResponseException(r, "sync response missing unshipped orders value");
            if (resp.fans == null) throw new MalformedResponseException(r, "sync response missing fans value");
            if (resp.activityFeed == null) throw new MalformedResponseException(r, "sync response missing activity feed value");
            if (resp.messages == null) throw new MalformedResponseException(r, "sync response missing messages value");
        }
    }

    public final void persistResult(SyncResult result) {
        getLog().debug("Persisting last successful sync result to", getSyncFile());
        // FileOutputStream truncates, so each success replaces the previous file;
        // try-with-resources closes the writer on failure as well.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getSyncFile()), "UTF-8"))) {
            BCGson.getCustomGson().toJson(result, writer);
        } catch (Throwable t) {
            // in a try/catch for safety. should only get IO exceptions when writing to the file
            getLog().error(t, "failed to write last successful sync result json file");
        }
    }

    public static class SyncResult {
        public final int version = 2;
        public final Date date;
        public final SyncModule.SyncResponse response;
        /**
         * Also true when the error differs from the previous result's, as computed in
         * notifySyncResult.
         */
        public final boolean dataChanged;
        /**
         * Not written: only successful results are persisted, and a Throwable is no JSON data.
         */
        public final transient Throwable error;

        public SyncResult(Date date, SyncModule.SyncResponse response, boolean dataChanged, Throwable error) {
            this.date = date;
            this.response = response;
            this.dataChanged = dataChanged;
            this.error = error;
        }
    }
}
