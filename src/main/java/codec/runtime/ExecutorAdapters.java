/*
 * Adapts any ExecutorService to ListeningExecutorService. Executors that already implement it are
 * returned unchanged, scheduled executors get ScheduledExecutorAdapter, and all others get
 * ExecutorAdapter.
 */
package codec.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class ExecutorAdapters {
   public static ListeningExecutorService wrap(ExecutorService executor) {
      // The scheduled check comes before the plain fallback so scheduled executors keep their
      // scheduling methods.
      return executor instanceof ListeningExecutorService ? (ListeningExecutorService)executor : (executor instanceof ScheduledExecutorService ? new ScheduledExecutorAdapter((ScheduledExecutorService)executor) : new ExecutorAdapter(executor));
   }
}
