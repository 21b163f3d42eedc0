package platform;

/**
 * Runs work on the platform's main (UI) thread, and keeps long work alive while the app is in the
 * background where the platform needs that.
 */
public interface Dispatcher {

    boolean isMainThread();

    void post(Runnable r);

    void postDelayed(Runnable r, long delay);

    /** Runs r now when already on the main thread, otherwise posts it there. */
    default void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            post(r);
        }
    }

    /** Starts a named background task for owner; returns its id for stopTask. */
    int startTask(String name, Object owner);

    void stopTask(int taskId);
}
