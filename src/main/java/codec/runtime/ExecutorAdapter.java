/*
 * Forwards each task and lifecycle call straight to the wrapped service, so its threads run the
 * tasks and shutting down the adapter shuts down the delegate.
 */
package codec.runtime;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs the tasks of a {@link FutureExecutorService} on another executor service. */
public class ExecutorAdapter extends FutureExecutorService {
  public final ExecutorService delegate;

  public ExecutorAdapter(ExecutorService delegate) {
    // Calling getClass() on null throws NullPointerException, so a null delegate fails here at
    // construction rather than at the first execute.
    delegate.getClass();
    this.delegate = delegate;
  }

  @Override
  public final void execute(Runnable command) {
    delegate.execute(command);
  }

  @Override
  public final void shutdown() {
    delegate.shutdown();
  }

  @Override
  public final List<Runnable> shutdownNow() {
    return delegate.shutdownNow();
  }

  @Override
  public final boolean isShutdown() {
    return delegate.isShutdown();
  }

  @Override
  public final boolean isTerminated() {
    return delegate.isTerminated();
  }

  @Override
  public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return delegate.awaitTermination(timeout, unit);
  }
}
