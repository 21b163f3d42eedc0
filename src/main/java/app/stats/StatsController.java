/*
 * Records app usage events into a local store and uploads them in batches. Each record method
 * builds a JSON event on a background task, inserts it through ModelController and then calls
 * sendStats, which keeps at most one pending TimerTask. That task trims the store, reads a batch,
 * posts it with StatsApi, deletes events up to the batch's last id and calls sendStats again, so
 * batches keep flowing until the store is empty or a send fails. Network and configuration
 * observers trigger sends when the device is online and open or close the session, whose start
 * time also sets how long a send waits.
 */
package app.stats;

import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.fanapp.stat.data.StatsRequestData;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.data.EmptyResponse;
import app.policy.StatsPolicy;
import app.navigation.AppPlatform.NetworkMonitor;
import tasks.BackgroundTask;
import app.session.UserSession;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsController implements Observer {
    public static final BCLog LOG = BCLog.rootLog;
    /**
     * The one scheduled upload task, or null when none is waiting; the task clears it before
     * returning so sendStats can schedule again.
     */
    public TimerTask pendingSend;
    /**
     * Session start in epoch milliseconds, or -1 while no session is open.
     */
    public AtomicLong sessionStart = new AtomicLong(-1L);
    /**
     * Shared builder reused for every upload; device info is set once in the constructor and the
     * per-send fields are overwritten by the timer task.
     */
    public final StatsRequestData.Builder builder;
    public NetworkMonitor reachability;

    /**
     * Guards scheduleSend so two threads cannot both install a pending task.
     */
    public final Object sendLock = new Object();
    public static final int SEND_DELAY_MS;
    static {
        // Base upload delay: 10 s in the development environment, 60 s otherwise; scheduleSend
        // multiplies it by ten when no session is open.
        int debugSendDelayMs = 10 * 1000;
        int nonDebugSendDelayMs = 60 * 1000;
        Configuration config = Platform.getConfiguration();
        Configuration.Environment env = config.getEnvironment();
        SEND_DELAY_MS = env == Configuration.Environment.DEVELOPMENT ? debugSendDelayMs : nonDebugSendDelayMs;
    }

    /**
     * A java.util.Timer runs its tasks on a single background thread, so uploads run there one at
     * a time.
     */
    public final Timer timer;

    public static StatsController getInstance() {
        return StatsController.InstanceHolder.INSTANCE;
    }

    /**
     * The holder class delays creating the singleton, and the observer registration in its
     * constructor, until InstanceHolder is first accessed.
     */
    public static class InstanceHolder {
        public static final StatsController INSTANCE = new StatsController();
    }

    public StatsController() {
        timer = new Timer();

        Configuration config = Platform.getConfiguration();
        Configuration.Environment env = config.getEnvironment();
        // In development the startup cleanup passes -1 to deleteStatsUpTo; elsewhere the stored
        // history is trimmed with a limit of 2000.
        if (env == Configuration.Environment.DEVELOPMENT) {
            LOG.warn("StatsController: deleting old stats on startup (dev)");
            deleteStatsUpTo(-1);
        } else {
            trimHistory(2000);
        }

        builder = new StatsRequestData.Builder()
                .deviceInfo(Platform.getConfiguration().getDeviceInfo());

        // Registers for both network and configuration notifications; update() receives
        // connectivity events from the first and session changes from the second.
        reachability = Platform.getNetwork();
        reachability.addObserver(this);
        Platform.getConfiguration().addObserver(this);
    }

    /**
     * Network events trigger a send only when the monitor reports online. A UserSession opens the
     * session and a GuestSession closes it; other Session types are ignored without a log, and any
     * other argument is logged as unrecognized.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof NetworkMonitor.ConnectivityEvent) {
            LOG.debug("StatsController.update network event:", ((NetworkMonitor.ConnectivityEvent) arg).getValue());
            if (reachability.isOnline()) {
                sendStats(false);
            }
        } else if (arg instanceof Configuration.Session) {
            if (arg instanceof Configuration.UserSession) {
                startSession();
            } else if (arg instanceof Configuration.GuestSession) {
                endSession();
            }
        } else {
            LOG.warn("StatsController.update - unrecognized event:", observable, arg);
        }
    }

    /**
     * The upload task passes the id of the last event in the batch it has just sent.
     */
    public final void deleteStatsUpTo(long maxId) {
        ModelController.getInstance().deleteStatEventsUpTo(maxId);
    }

    public void recordCheckout(String eventName, String checkoutMethod) {
        LOG.debug("StatsController.recordCheckout:", eventName, checkoutMethod);
        recordEventInner(null, null, null, null, null, checkoutMethod, eventName, null);
    }

    /**
     * duration is in seconds and is stored under the "duration" key.
     */
    public void recordDuration(String eventName, float duration) {
        LOG.debug("StatsController.recordDuration:", eventName, ":", duration, "secs");
        recordEventInner(null, null, duration, null, null, null, eventName, null);
    }

    /**
     * A null name records nothing.
     */
    public void recordEvent(String eventName) {
        if (eventName == null) return;
        LOG.debug("StatsController.recordEvent:", eventName);
        recordEventInner(null, null, null, null, null, null, eventName, null);
    }

    /**
     * Common path for the generic record methods, where every argument may be null. It returns at
     * once when the stats policy disables recording; otherwise the event is built and stored on a
     * BackgroundTask, off the calling thread.
     */
    public final void recordEventInner(final Long talreviaId,
                                  final Long refId,
                                  final Float duration,
                                  final Float streamDuration,
                                  final String playSource,
                                  final String checkoutMethod,
                                  final String type,
                                  final Long playlistId) {
        if (StatsPolicy.getInstance().isRecordingDisabled()) return;

        new BackgroundTask<Void>() {
            @Override
            public Void doInBackground() {
                // Event time is in epoch seconds, with the milliseconds truncated: 123,456 ms
                // becomes 123.
                long date = System.currentTimeMillis() / 1000L;

                // The network type is captured when the event is recorded, not when it is
                // uploaded.
                String condition = reachability.getNetworkType().getValue();

                JSONArray eventList = new JSONArray();
                try {
                    JSONObject e = new JSONObject();
                    e.put("date", date);
                    e.put("type", type);
                    e.put("reachability", condition);
                    e.put("track_id", talreviaId);   // null values leave the key out
                    e.put("ref_id", refId);
                    e.put("duration", duration);
                    e.put("stream_duration", streamDuration);
                    e.put("play_source", playSource);
                    e.put("checkout_method", checkoutMethod);
                    if (playlistId != null) e.put("playlist_id", playlistId);

                    FanInfo fanInfo = UserSession.getFanInfo();
                    // Without fan info the event carries fan_id 0.
                    long fanId = fanInfo == null ? 0L : fanInfo.getID();
                    e.put("fan_id", fanId);
                    eventList.put(e);
                    // Each call inserts a one-element array; grouping into batches happens only at
                    // upload time.
                    ModelController.getInstance().insertStatEvents(eventList);
                } catch (JSONException jme) {
                    LOG.warn(jme, "StatsController: problem creating events JSON, dropping event:", type);
                    return null;
                }
                // The log branch checks duration first, then track id; recordPlay fills the stream
                // duration slot instead, so plays take the track branch.
                if (duration != null) {
                    LOG.debug("StatsController: Recording duration", duration, "for event:", type);
                } else if (talreviaId != null) {
                    LOG.debug("StatsController: Recording track:", talreviaId, ", ref_id:", refId, ", for event:", type);
                } else {
                    LOG.debug("StatsController: Recording event:", type);
                }
                // Called after the insert on the same background thread, so the new event is
                // already stored when the upload task reads its batch.
                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                // Logs any throwable the task recorded in mThrowable, covering failures not caught
                // inside doInBackground.
                if (mThrowable != null) {
                    LOG.warn("StatsController: recordEventInner error", mThrowable, "for event:", type);
                }
            }
        }.execute(null, null);
    }

    /**
     * A zero id, or one for which lookupPlaylistServerID returns null, records nothing; otherwise
     * the server id is recorded as playlist_id.
     */
    public void recordEventForId(String eventName, long id) {
        if (id == 0) return;
        Long serverId = ModelController.getInstance().lookupPlaylistServerID(id);
        if (serverId == null) return;
        recordEventWithId(eventName, serverId);
    }

    public void recordPlay(long trackId, long refId, Float duration, String playSource, String eventName, Long playlistId) {
        LOG.debug("StatsController.recordPlay:", trackId, refId, eventName);
        // Example: recordPlay(5, 7, 12.5f, "x", "play", null) stores track_id 5, ref_id 7 and
        // stream_duration 12.5 with no duration key, because the duration argument fills the
        // streamDuration slot.
        recordEventInner(trackId, refId, null, duration, playSource, null, eventName, playlistId);
    }

    public void recordEventWithId(String eventName, Long id) {
        // The id goes into the playlist_id key.
        recordEventInner(null, null, null, null, null, null, eventName, id);
    }

    /**
     * Search version of recordEventInner with the same policy check, background insert and
     * follow-up send; genre must not be null, because isEmpty is called on it.
     */
    public final void recordSearchEvent(final String name,
                                   final Integer numResults,
                                   final String queryText,
                                   final Integer selectedIndex,
                                   final String genre,
                                   final String target,
                                   final List<SearchResult> results) {

        if (StatsPolicy.getInstance().isRecordingDisabled()) return;
        new BackgroundTask<Void>() {
            @Override
            public Void doInBackground() {
                long date = System.currentTimeMillis() / 1000L;

                String condition = reachability.getNetworkType().getValue();

                JSONArray eventList = new JSONArray();
                try {
                    JSONObject e = new JSONObject();
                    // A null result count is stored as 0.
                    long jsonNumResults = 0;
                    if (numResults != null) {
                        jsonNumResults = numResults.longValue();
                    }
                    e.put("date", date);
                    e.put("type", name);
                    e.put("reachability", condition);
                    e.put("search_n_results", jsonNumResults);
                    e.put("search_query_text", queryText);
                    // An empty genre leaves the key out; result clicks pass "" for this reason.
                    if (!genre.isEmpty()) {
                        e.put("search_genre_result", genre);
                    }

                    if (results != null) {
                        JSONArray jsonResults = new JSONArray();
                        for (SearchResult sr : results) {
                            jsonResults.put(sr.getStat());
                        }
                        // The per-result getStat() values are stored as JSON text, a string value
                        // rather than a nested array.
                        e.put("search_results", jsonResults.toString());
                    }

                    if (selectedIndex != null) e.put("search_selected_index", selectedIndex);
                    if (target != null) e.put("search_target", target);

                    FanInfo fanInfo = UserSession.getFanInfo();
                    long fanId = fanInfo == null ? 0L : fanInfo.getID();
                    e.put("fan_id", fanId);

                    eventList.put(e);
                    ModelController.getInstance().insertStatEvents(eventList);
                } catch (JSONException jme) {
                    LOG.warn(jme, "StatsController: problem creating events JSON, dropping event:", name);
                    return null;
                }
                LOG.debug("StatsController: Recording event:", name);
                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (mThrowable != null) {
                    LOG.warn("StatsController: recordEventInner error", mThrowable, "for event:", name);
                }
            }
        }.execute(null, null);
    }

    public void recordSearchResultClick(String target,
                                        Integer selectedIndex,
                                        Integer numResults,
                                        String searchText) {
        LOG.debug("StatsController.recordSearchResultClick:", target, selectedIndex, numResults, searchText);
        // Clicks pass no result list and an empty genre, so neither search_results nor
        // search_genre_result is written.
        recordSearchEvent("search_results_click", numResults, searchText, selectedIndex, "", target, null);
    }

    public void recordSearchResultView(List<SearchResult> results,
                                       String searchText,
                                       String statGenre) {
        LOG.debug("StatsController.recordSearchResultView:", results, searchText, statGenre);
        // results must not be null, since its size is read here on the caller's thread before the
        // task starts.
        recordSearchEvent("search_results_view", results.size(), searchText, null, statGenre, null, results);
    }

    public void recordUnownedPageView(String pageUrl, String referrerUrl) {
        recordPageEvent("unowned_talrevia_page_view", pageUrl, referrerUrl);
    }

    /**
     * Page events carry no fan_id, unlike the other record paths.
     */
    public final void recordPageEvent(final String eventName, final String pageUrl, final String referrerUrl) {
        if (StatsPolicy.getInstance().isRecordingDisabled()) return;

        new BackgroundTask<Void>() {
            @Override
            public Void doInBackground() {
                long date = System.currentTimeMillis() / 1000L;

                String condition = reachability.getNetworkType().getValue();

                JSONArray eventList = new JSONArray();
                try {
                    JSONObject e = new JSONObject();
                    e.put("date", date);
                    e.put("type", eventName);
                    e.put("reachability", condition);
                    // referrer_url is written only alongside a page URL, and a null referrer
                    // leaves that key out.
                    if (pageUrl != null) {
                        e.put("page_url", pageUrl);
                        e.put("referrer_url", referrerUrl);
                    }
                    eventList.put(e);
                    ModelController.getInstance().insertStatEvents(eventList);
                } catch (JSONException jme) {
                    LOG.warn(jme, "StatsController: problem creating events JSON, dropping event:", eventName);
                    return null;
                }
                LOG.debug("StatsController: Recording event:", eventName);
                sendStats(false);
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                if (mThrowable != null) {
                    LOG.warn("StatsController: recordEventInner error", mThrowable, "for event:", eventName);
                }
            }
        }.execute(null, null);
    }

    /**
     * now is passed on as ignorePastEvents, where true means no delay. Offline calls trim the
     * store to 1000 events and schedule nothing; a later online network event in update() starts
     * the send.
     */
    public void sendStats(final boolean now) {
        if (!reachability.isOnline()) {
            LOG.debug("StatsController: sendStats called while offline, ignoring (and trimming stats history)");
            trimHistory(1000);
            return;
        }
        // Unlocked early exit; scheduleSend checks again under sendLock, since record tasks call
        // this from background threads.
        if (pendingSend != null) {
            LOG.debug("StatsController: sendStats called while send task is pending, ignoring");
            return;
        }
        scheduleSend(now);
    }

    public final void scheduleSend(final boolean ignorePastEvents) {
        synchronized (sendLock) {
            if (pendingSend != null) {
                LOG.debug("StatsController: sendStatsInner called but there's an existing call, bailing");
                return;
            }
            // A task that no longer matches pendingSend stops before touching the store.
            pendingSend = new TimerTask() {
                public void run() {
                    /** Called in a background thread */
                    if (this != pendingSend) {
                        LOG.warn("StatsController currentSendTask: task mismatch running send task, bailing");
                        pendingSend = null;
                        return;
                    }
                    // Trims to 2000 events before each batch is read, so the stored queue stays
                    // bounded between uploads.
                    trimHistory(2000);
                    // Rows come back as maps, each needing a Long "id"; the last row's id marks
                    // how far the batch reaches.
                    List<Map<String,Object>> data = ModelController.getInstance().getStatEventsBatch();
                    if (data == null || data.size() == 0) {
                        LOG.debug("StatsController currentSendTask: no events to send, bailing");
                        pendingSend = null;
                        return;
                    }
                    try {
                        long maxId;
                        try {
                            // get the last id
                            Map<String,Object> lastEvent = data.get(data.size() - 1);
                            // A missing id throws on unboxing and a non-Long id on the cast;
                            // either abandons this send and leaves the events stored.
                            maxId = (Long)lastEvent.get("id");
                            LOG.debug("StatsController currentSendTask: found last event id", maxId);
                        } catch (RuntimeException re) {
                            LOG.warn(re, "StatsController currentSendTask: problem determining last event ID");
                            pendingSend = null;
                            return;
                        }
                        ModelController db = ModelController.getInstance();
                        // syncDate is epoch seconds, the sort and audio cache values are fixed,
                        // and cachedTracks is the model's playlist count.
                        builder.syncDate(System.currentTimeMillis() / 1000)
                               .sortSetting("alphabetical")
                               .audioCacheSetting("0.5")
                               .audioCacheSize(0)
                               .cachedTracks(db.getPlaylistCount())
                               .events(data);

                        ApiRequest<EmptyResponse> apiRequest = StatsApi.getInstance().recordStats(builder.build());
                        try {
                            // The request runs synchronously on the timer thread.
                            EmptyResponse response = apiRequest.call();
                            if (pendingSend != this) {
                                LOG.debug("recordStats: currentSendTask: successfully sent, but currentSendTask reference has unexpectedly changed. Investigate.");
                            } else {
                                LOG.debug("recordStats: successfully sent events through id:", maxId, "response:", response);
                            }
                            // Order matters: sent rows are deleted first, and pendingSend must be
                            // null before sendStats, or that call would see a pending task and
                            // schedule nothing.
                            deleteStatsUpTo(maxId);
                            pendingSend = null;
                            sendStats(false);   // schedules next send
                        } catch (Exception error) {
                            // Nothing is deleted after a failed request, so the same events go out
                            // on the next send.
                            LOG.error("recordStats failed with", error);
                            pendingSend = null;
                            return;
                        }
                    } catch (RuntimeException re) {
                        LOG.warn(re, "StatsController currentSendTask: runtime problem sending events JSON");
                        pendingSend = null;
                        return;
                    }
                    return;
                }
            };

            // Delay in ms: 0 when ignorePastEvents is true, otherwise SEND_DELAY_MS while a
            // session is open or ten times it without one. Example outside development with no
            // session: 60,000 × 10 = 600,000 ms.
            long now = 0L;
            
            if (!ignorePastEvents) {
                if (sessionStart.get() > 0) {
                    now = SEND_DELAY_MS;
                } else {
                    now = SEND_DELAY_MS * 10;
                }
            }

            LOG.info("StatsController sending in:", now, "milliseconds");

            timer.schedule(pendingSend, now);
        }
    }

    public final void trimHistory(int historyLimit) {
        ModelController.getInstance().trimStatEvents(historyLimit);
    }

    /**
     * A start while a session is already open records session_dupe_start, then the start time is
     * overwritten anyway.
     */
    public final void startSession() {
        if (sessionStart.get() != -1) {
            LOG.debug("StatsController: Duplicate session start event, old start time was", sessionStart.get());
            recordEvent("session_dupe_start");
        }
        LOG.debug("StatsController: session start");
        // Set before recordEvent, so the send scheduled from that event already uses the
        // in-session delay.
        sessionStart.set(System.currentTimeMillis());

        recordEvent("session_start");

        Platform.getConfiguration().trackAccessibility(true);
    }

    public final void endSession() {
        LOG.debug("StatsContoller: sessionEndInner");
        // getAndSet reads and clears in one step, so two end calls cannot both record a duration.
        long then = sessionStart.getAndSet(-1L);
        if (then != -1L) {
            long now = System.currentTimeMillis();
            long delta = now - then;
            // Example: start 1,000,000 ms and end 1,090,500 ms give a delta of 90,500 and a
            // duration of 90.5 seconds.
            float duration = delta / 1000.f;
            recordDuration("session_duration", duration);
        } else {
            // warn if session was closed without start time
            LOG.warn("Session ended with no start time");
            recordEvent("session_empty_end");
        }

        // With an expired access token the events stay stored for a later send; otherwise
        // sendStats(true) asks for an upload with no delay.
        if (Login.getInstance().isAccessTokenExpired()) {
            LOG.info("StatsController: Not sending stats on session_end because access token is expired");
        } else {
            sendStats(true);
        }
    }
}
