/*
 * Hands out two independent increasing int sequences, each backed by its own atomic counter.
 */
package app.util;

import java.util.concurrent.atomic.AtomicInteger;

public class IdCounters
{
    // Both counters start at 10.
    private static final AtomicInteger firstCounter = new AtomicInteger( 10 );
    private static final AtomicInteger secondCounter = new AtomicInteger( 10 );

    public static int nextFirstId()
    {
        // Returns the value before incrementing, so the first call gives 10 and the next 11.
        return firstCounter.getAndIncrement();
    }

    public static int nextSecondId()
    {
        return secondCounter.getAndIncrement();
    }
}
