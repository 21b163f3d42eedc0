package analytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Crash reporting: keeps the latest log lines and, for a recorded exception, reports it together
 * with them. Does nothing until enabled.
 */
public class AnalyticsBuilder {
    private static final AnalyticsBuilder INSTANCE = new AnalyticsBuilder();
    private static final int MAX_LINES = 50;
    private static final String TAG = "analytics";

    private final Deque<String> recentLines = new ArrayDeque<>();
    private volatile boolean enabled;

    public static AnalyticsBuilder getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void log(String message) {
        if (!enabled) {
            return;
        }
        synchronized (recentLines) {
            if (recentLines.size() == MAX_LINES) {
                recentLines.removeFirst();
            }
            recentLines.addLast(message);
        }
    }

    public void recordException(Throwable error) {
        if (!enabled) {
            return;
        }
        StringBuilder report = new StringBuilder("Recorded exception; latest log lines:");
        synchronized (recentLines) {
            for (String line : recentLines) {
                report.append('\n').append(line);
            }
        }
        // android.util.Log, not BCLog: BCLog's sink feeds this class
        Log.e(TAG, report.toString(), error);
    }
}
