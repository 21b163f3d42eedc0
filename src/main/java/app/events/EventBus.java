package app.events;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the app in monkey mode (an admin test): every half second one registered ItemHolder
 * picked at random performs an action. Holders register while they are visible.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    private static final long TICK_MILLIS = 500;

    private final List<ItemHolder> holders = new CopyOnWriteArrayList<>();
    private final Map<String, Long> grants = new HashMap<>();
    private final Random random = new Random();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean monkeyMode;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int count = holders.size();
            if (count > 0) {
                ItemHolder holder = holders.get(nextIndex(count));
                try {
                    holder.onEvent(EventBus.this);
                } catch (RuntimeException e) {
                    BCLog.uiLog.warn(e, "monkey event failed in", holder);
                }
            }
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(ItemHolder holder) {
        if (!holders.contains(holder)) {
            holders.add(holder);
        }
    }

    public void unregister(ItemHolder holder) {
        holders.remove(holder);
    }

    public void enableMonkeyMode() {
        if (!monkeyMode) {
            monkeyMode = true;
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    /**
     * Grants the action named by key at most once per intervalMillis, so a frequent pick does not
     * repeat a heavy action (going back, changing tabs) too often.
     */
    public synchronized boolean tryAcquire(String key, long intervalMillis) {
        long now = SystemClock.uptimeMillis();
        Long last = grants.get(key);
        if (last != null && now - last < intervalMillis) {
            return false;
        }
        grants.put(key, now);
        return true;
    }

    /** A random index below count (0 when count is not positive). */
    public int nextIndex(int count) {
        return count > 0 ? random.nextInt(count) : 0;
    }
}
