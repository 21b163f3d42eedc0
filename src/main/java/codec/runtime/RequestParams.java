package codec.runtime;

/** The parameters of a request prepared through {@link RemoteService}. */
public interface RequestParams {
}
