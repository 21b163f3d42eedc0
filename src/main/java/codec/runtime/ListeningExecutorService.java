package codec.runtime;

import java.util.concurrent.ExecutorService;

/** An {@link ExecutorService} whose submit methods return ListenableFutures. */
public interface ListeningExecutorService extends ExecutorService {
}
