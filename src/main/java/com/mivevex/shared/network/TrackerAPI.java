package com.mivevex.shared.network;

import app.stats.StatsController;

/**
 * Records usage facts as stats events, which go to the server with the next stats batch.
 */
public class TrackerAPI {
    private static final TrackerAPI INSTANCE = new TrackerAPI();

    public static TrackerAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Records the accessibility settings of a session that started: the font scale, and whether
     * accessibility services and touch exploration are on.
     */
    public void trackAccessibility(boolean sessionStarted, float fontScale, boolean accessibilityEnabled, boolean touchExploration) {
        if (!sessionStarted) {
            return;
        }
        StatsController stats = StatsController.getInstance();
        stats.recordDuration("accessibility_font_scale", fontScale);
        if (accessibilityEnabled) {
            stats.recordEvent("accessibility_enabled");
        }
        if (touchExploration) {
            stats.recordEvent("accessibility_touch_exploration");
        }
    }
}
