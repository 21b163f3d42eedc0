package com.mivevex.fanapp.player.cache;

import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;

import app.player.queue.TrackQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the play cache in step with the player: owned tracks coming up in the local player's queue
 * are downloaded ahead, and casting (where the receiver streams) drops those downloads.
 */
public class CacheManager implements Observer {

    // how many owned tracks after the current one are fetched ahead
    private static final int PREFETCH_COUNT = 3;

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts following the player; AudioCache.setupDirectory must have run.
     */
    public void prepare() {
        PlayerEvents.getInstance().getObservable().addObserver(this);
    }

    public void onCastActivated() {
        TrackQueue queue = PlayerController.getInstance().getQueue();
        if (queue != null) {
            AudioCache.getInstance().releaseTracks(queue.getTrackIds());
        }
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event != PlayerEvents.NotificationType.TRACK_CHANGED && event != PlayerEvents.NotificationType.QUEUE_CHANGED) {
            return;
        }
        PlayerController controller = PlayerController.getInstance();
        TrackQueue queue = controller.getQueue();
        if (queue == null || controller.isCastActive() || controller.isStreamingOnly()) {
            return;
        }
        List<TrackInfo> tracks = queue.copyTracks();
        List<Long> upcoming = new ArrayList<>(PREFETCH_COUNT);
        AudioCache cache = AudioCache.getInstance();
        for (int i = queue.getCurrentOrStartIndex() + 1; i < tracks.size() && upcoming.size() < PREFETCH_COUNT; i++) {
            TrackInfo track = tracks.get(i);
            if (track.isOwned() && !cache.isTrackCached(track.getTrackID())) {
                upcoming.add(track.getTrackID());
            }
        }
        if (!upcoming.isEmpty()) {
            cache.enqueueAtHead(upcoming);
        }
    }
}
