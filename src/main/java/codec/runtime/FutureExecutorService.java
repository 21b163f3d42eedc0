/*
 * Makes tasks given to the inherited submit methods into ListenableFutureTask objects.
 * AbstractExecutorService.submit wraps each task through newTaskFor, which is overridden here, and
 * then hands it to execute, which is left to subclasses.
 */
package codec.runtime;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;

/**
 * An abstract {@code ExecutorService} whose submitted tasks are returned as {@link
 * ListenableFuture} instances.
 */
public abstract class FutureExecutorService
    extends AbstractExecutorService
    implements ListeningExecutorService {

  @Override
  public final RunnableFuture newTaskFor(Runnable runnable, Object value) {
    return ListenableFutureTask.create(runnable, value);
  }

  @Override
  public final RunnableFuture newTaskFor(Callable callable) {
    return ListenableFutureTask.create(callable);
  }

  /**
   * The cast holds because super.submit returns the task that newTaskFor built, which is a
   * ListenableFutureTask. It would fail if newTaskFor returned another type.
   */
  @Override
  public final Future submit(Runnable runnable) {
    return (ListenableFuture) super.submit(runnable);
  }

  @Override
  public final Future submit(Runnable runnable, Object result) {
    return (ListenableFuture) super.submit(runnable, result);
  }

  @Override
  public final Future submit(Callable callable) {
    return (ListenableFuture) super.submit(callable);
  }
}
