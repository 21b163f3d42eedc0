/*
 * Lets a caller skip work that comes sooner than a set number of milliseconds after the last
 * allowed call.
 */
package app.util;

/**
 * Rate limiter that throttles code execution to a desired interval.
 */
public class RateLimiter
{
    private long intervalMillis = 200;
    /**
     * Starting one interval before zero means the first isThrottled call always passes.
     */
    private long lastTimeMillis = -intervalMillis;

    public RateLimiter() {}

    public RateLimiter( long interval )
    {
        this();
        intervalMillis = interval;
        // Recomputes the start value, since the field initializer used the default interval.
        reset();
    }

    public void reset()
    {
        lastTimeMillis = -intervalMillis;
    }

    public boolean isThrottled()
    {
        long timeMillis = System.currentTimeMillis();
        // With an interval of 200 and the last pass at 1000, a call at 1150 is throttled, while
        // one at 1200 passes and becomes the new reference.
        if ( timeMillis >= lastTimeMillis + intervalMillis )
        {
            lastTimeMillis = timeMillis;
            return false;
        }
        return true;
    }
}
