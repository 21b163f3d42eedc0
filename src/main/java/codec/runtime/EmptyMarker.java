package codec.runtime;

/** An empty {@link Marker} implementation. */
public final class EmptyMarker implements Marker {
}
