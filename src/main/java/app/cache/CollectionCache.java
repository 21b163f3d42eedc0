package app.cache;

import com.mivevex.fanapp.model.ModelController;

/**
 * The fan's collection as stored on the device; reset drops it so a sync fills it anew.
 */
public class CollectionCache {

    private static final CollectionCache instance = new CollectionCache();

    public static CollectionCache getInstance() {
        return instance;
    }

    /** Clears the stored collection; onCleared (may be null) runs once it is gone. */
    public void reset(Runnable onCleared) {
        ModelController.getInstance().clearCollection();
        if (onCleared != null) {
            onCleared.run();
        }
    }
}
