package codec.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class ExecutorAdapters {
   public static ListeningExecutor wrap(ExecutorService executor) {
      return (ListeningExecutor)(executor instanceof ListeningExecutor ? (ListeningExecutor)executor : (executor instanceof ScheduledExecutorService ? new ScheduledExecutorAdapter((ScheduledExecutorService)executor) : new ExecutorAdapter(executor)));
   }
}
