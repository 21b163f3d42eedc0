package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the action once calls to reset stop for the given delay: each reset restarts the wait.
 */
public class Debouncer
{
    private final long delayMillis;
    private final Runnable action;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Debouncer(long delayMillis, Runnable action)
    {
        this.delayMillis = delayMillis;
        this.action = action;
    }

    public void reset()
    {
        handler.removeCallbacks(action);
        handler.postDelayed(action, delayMillis);
    }
}
