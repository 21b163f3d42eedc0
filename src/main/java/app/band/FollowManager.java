package app.band;

import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.shared.image.ImageId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.api.ApiClient;

/**
 * Loads a band's info (name, image, location, whether the fan follows it) for the item screens
 * and tells the screens listening for that band whenever it loads.
 */
public class FollowManager {

    public interface FollowListener {
        void onBandInfoLoaded(BandInfo info, Throwable error);
    }

    private static FollowManager instance;

    private final Map<Long, BandInfo> bands = new HashMap<>();
    /** Listeners are held weakly, so screens that go away drop out. */
    private final Map<Long, Set<FollowListener>> listeners = new HashMap<>();

    public static synchronized FollowManager getInstance() {
        if (instance == null) {
            instance = new FollowManager();
        }
        return instance;
    }

    /**
     * Registers the listener for the band; it hears the info now if it is loaded, else once it is.
     */
    public void addListener(long bandId, FollowListener listener) {
        BandInfo known;
        synchronized (this) {
            Set<FollowListener> set = listeners.get(bandId);
            if (set == null) {
                listeners.put(bandId, set = Collections.newSetFromMap(new WeakHashMap<FollowListener, Boolean>()));
            }
            set.add(listener);
            known = bands.get(bandId);
        }
        if (known != null) {
            listener.onBandInfoLoaded(known, null);
        } else {
            requestBandInfo(bandId, null);
        }
    }

    /**
     * Loads the band's current info; the listener (if any) and the band's registered listeners
     * get it, or the error.
     */
    public void requestBandInfo(final long bandId, final FollowListener listener) {
        ApiClient.getInstance().fetchBand(bandId).onValue(new Promise.ValueCallback<BandFull>() {
            @Override
            public void accept(BandFull band) {
                BandInfo info = new BandInfo(band.getID(), band.getName(),
                        band.getImageId() != null ? new ImageId(band.getImageId()) : null, band.getLocation(), band.isFollowed());
                synchronized (FollowManager.this) {
                    bands.put(bandId, info);
                }
                deliver(bandId, listener, info, null);
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable error) {
                deliver(bandId, listener, null, error);
            }
        });
    }

    private void deliver(long bandId, FollowListener listener, BandInfo info, Throwable error) {
        Set<FollowListener> targets = new HashSet<>();
        synchronized (this) {
            if (listeners.containsKey(bandId)) {
                targets.addAll(listeners.get(bandId));
            }
        }
        if (listener != null) {
            targets.add(listener);
        }
        for (FollowListener target : targets) {
            target.onBandInfoLoaded(info, error);
        }
    }
}
