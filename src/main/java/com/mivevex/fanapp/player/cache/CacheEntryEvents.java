/*
 * Immutable record of one change to a single download, built only through the static factories
 * because the constructor is private. Each factory fixes the Action and fills just the fields that
 * action uses, leaving the others null, so a reader checks getAction before relying on getItem or
 * getMessage.
 */
package com.mivevex.fanapp.player.cache;

/**
 * What happened to a fan's download (a CacheItem, by its key); posted on the AudioCache's notifier.
 */
public class CacheEntryEvents {

    public enum Action {
        ADDED,
        STARTED,
        PROGRESSED,
        DOWNLOADED,
        FAILED,
        REMOVED
    }

    private final Action action;
    private final String key;
    private final CacheItem item;
    private final String message;

    private CacheEntryEvents(Action action, String key, CacheItem item, String message) {
        this.action = action;
        this.key = key;
        this.item = item;
        this.message = message;
    }

    public static CacheEntryEvents added(String key) {
        return new CacheEntryEvents(Action.ADDED, key, null, null);
    }

    public static CacheEntryEvents started(String key) {
        return new CacheEntryEvents(Action.STARTED, key, null, null);
    }

    public static CacheEntryEvents progressed(String key, CacheItem item) {
        return new CacheEntryEvents(Action.PROGRESSED, key, item, null);
    }

    /**
     * Reports Action.DOWNLOADED, because the enum has no COMPLETED constant.
     */
    public static CacheEntryEvents completed(String key, CacheItem item) {
        return new CacheEntryEvents(Action.DOWNLOADED, key, item, null);
    }

    public static CacheEntryEvents failed(String key, String message) {
        return new CacheEntryEvents(Action.FAILED, key, null, message);
    }

    public static CacheEntryEvents removed(String key) {
        return new CacheEntryEvents(Action.REMOVED, key, null, null);
    }

    public Action getAction() {
        return action;
    }

    /**
     * The download's key, which is its talrevia key ("a12", "q5").
     */
    public String getKey() {
        return key;
    }

    /**
     * Set only by progressed and completed, so it is null for ADDED, STARTED, FAILED and REMOVED.
     */
    public CacheItem getItem() {
        return item;
    }

    /**
     * Set only by failed; null for every other action.
     */
    public String getMessage() {
        return message;
    }
}
