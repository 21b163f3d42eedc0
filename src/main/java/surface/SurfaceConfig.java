package surface;

/** The configuration of a surface created through {@link codec.runtime.RemoteService}. */
public interface SurfaceConfig {
}
