package remote;

/** The options passed to {@link codec.runtime.RemoteService}. */
public interface RemoteOptions {
}
