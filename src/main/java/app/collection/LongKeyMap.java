package app.collection;

import java.util.HashMap;

/**
 * A map keyed by ids, safe to use from several threads.
 */
public class LongKeyMap<V> {
    private final HashMap<Long, V> map = new HashMap<>();

    public synchronized V get(long key) {
        return map.get(key);
    }

    public synchronized void put(long key, V value) {
        map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
