/*
 * Wraps a ScheduledExecutorService. The superclass takes the delegate for the plain executor
 * calls, and each schedule method here passes its arguments straight to the same delegate and
 * returns the delegate's ScheduledFuture unchanged.
 */
package codec.runtime;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** An {@link ExecutorAdapter} that also schedules its tasks on a scheduled executor service. */
public final class ScheduledExecutorAdapter extends ExecutorAdapter implements ScheduledExecutorService {
  /**
   * Kept with its ScheduledExecutorService type so the scheduling calls need no cast.
   */
  public final ScheduledExecutorService scheduledDelegate;

  public ScheduledExecutorAdapter(ScheduledExecutorService delegate) {
    super(delegate);
    this.scheduledDelegate = delegate;
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    // Cancelling or querying the returned future acts directly on the delegate's task.
    return scheduledDelegate.schedule(command, delay, unit);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    return scheduledDelegate.schedule(callable, delay, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    return scheduledDelegate.scheduleAtFixedRate(command, initialDelay, period, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return scheduledDelegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
  }
}
