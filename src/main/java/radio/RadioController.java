package radio;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.radio.data.RadioEpisode;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.radio.data.RadioEpisodeList;
import com.mivevex.shared.network.API;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The radio's episodes and their details, loaded from the server. The newest page is kept and
 * checked again now and then while the app is in front; a change to it is posted as ListChanged on
 * getObservable(). Listener calls may come on any thread.
 */
public class RadioController {
    private static final BCLog log = BCLog.dataLog;

    // how often the newest episodes are checked while the app is in front
    private static final long SYNC_INTERVAL_MILLIS = 60 * 60 * 1000;

    public interface EpisodesListener {
        void onEpisodesLoaded(RadioEpisodeList list, Throwable error);
    }

    public interface DetailsListener {
        void onDetailsLoaded(RadioEpisodeDetails details, Throwable error);
    }

    /**
     * The newest episodes changed.
     */
    public static class ListChanged {
    }

    private static final RadioController INSTANCE = new RadioController();

    public static RadioController getInstance() {
        return INSTANCE;
    }

    private final NamedObservable observable = new NamedObservable("radio");
    private final List<EpisodesListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Long, RadioEpisodeDetails> detailsByShow = new ConcurrentHashMap<>();
    private volatile RadioEpisodeList episodeList;
    private volatile long lastSyncMillis;
    private boolean loading;
    private Timer syncTimer;

    public NamedObservable getObservable() {
        return observable;
    }

    /**
     * The newest page of episodes; null until it has loaded.
     */
    public RadioEpisodeList getEpisodeList() {
        return episodeList;
    }

    /**
     * Listeners hear of every load of the newest episodes.
     */
    public void addListener(EpisodesListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Loads the newest episodes unless they are there or on their way.
     */
    public void prepare() {
        if (episodeList == null) {
            loadEpisodes(null);
        }
    }

    public void loadEpisodes() {
        loadEpisodes(null);
    }

    /**
     * Loads the newest episodes; the listener (may be null) and the registered ones hear of it.
     */
    public void loadEpisodes(final EpisodesListener listener) {
        synchronized (this) {
            if (loading && listener == null) {
                return;
            }
            loading = true;
        }
        GsonRequestRunner.execute(ApiClient.getInstance().radioEpisodes(null))
                .onValue(new Promise.ValueCallback<RadioEpisodeList>() {
                    @Override
                    public void accept(RadioEpisodeList list) {
                        RadioEpisodeList previous = episodeList;
                        episodeList = list;
                        lastSyncMillis = System.currentTimeMillis();
                        finishLoad(listener, list, null);
                        if (!sameNewest(previous, list)) {
                            observable.notifyObservers(new ListChanged());
                        }
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        log.warn(error, "RadioController - could not load episodes:", message);
                        finishLoad(listener, null, error != null ? error : new IllegalStateException(message));
                    }
                });
    }

    private void finishLoad(EpisodesListener listener, RadioEpisodeList list, Throwable error) {
        synchronized (this) {
            loading = false;
        }
        if (listener != null) {
            listener.onEpisodesLoaded(list, error);
        }
        for (EpisodesListener registered : listeners) {
            if (registered != listener) {
                registered.onEpisodesLoaded(list, error);
            }
        }
    }

    private static boolean sameNewest(RadioEpisodeList a, RadioEpisodeList b) {
        RadioEpisode first = newest(a);
        RadioEpisode second = newest(b);
        return first == null ? second == null : second != null && first.getShowId() == second.getShowId();
    }

    private static RadioEpisode newest(RadioEpisodeList list) {
        return list == null || list.getEpisodes() == null || list.getEpisodes().isEmpty() ? null : list.getEpisodes().get(0);
    }

    /**
     * The page of episodes older than pagingKey (an episode date in seconds); an empty page marks
     * the end.
     */
    public void loadMoreEpisodes(String pagingKey, final EpisodesListener listener) {
        GsonRequestRunner.execute(ApiClient.getInstance().radioEpisodes(pagingKey))
                .onValue(new Promise.ValueCallback<RadioEpisodeList>() {
                    @Override
                    public void accept(RadioEpisodeList list) {
                        listener.onEpisodesLoaded(list, null);
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        listener.onEpisodesLoaded(null, error != null ? error : new IllegalStateException(message));
                    }
                });
    }

    /**
     * A show's details with its tracks; loaded ones are kept.
     */
    public void loadDetails(final long showId, final DetailsListener listener) {
        RadioEpisodeDetails cached = detailsByShow.get(showId);
        if (cached != null) {
            listener.onDetailsLoaded(cached, null);
            return;
        }
        GsonRequestRunner.execute(ApiClient.getInstance().radioEpisodeDetails(showId))
                .onValue(new Promise.ValueCallback<RadioEpisodeDetails>() {
                    @Override
                    public void accept(RadioEpisodeDetails details) {
                        detailsByShow.put(showId, details);
                        listener.onDetailsLoaded(details, null);
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        listener.onDetailsLoaded(null, error != null ? error : new IllegalStateException(message));
                    }
                });
    }

    /**
     * Checks the newest episodes again once the last check is an interval old.
     */
    public void sync() {
        if (System.currentTimeMillis() - lastSyncMillis >= SYNC_INTERVAL_MILLIS) {
            loadEpisodes(null);
        }
    }

    /**
     * The app came to the front: check now and every interval until stop().
     */
    public synchronized void start() {
        if (syncTimer != null) {
            return;
        }
        sync();
        syncTimer = new Timer("radio-sync", true);
        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadEpisodes(null);
            }
        }, SYNC_INTERVAL_MILLIS, SYNC_INTERVAL_MILLIS);
    }

    public synchronized void stop() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
    }

    /**
     * The show's page on the store's site, at the app's server.
     */
    public URL getShareUrl(long showId) {
        return API.getInstance().buildUrl("/radio?show=" + showId);
    }
}
