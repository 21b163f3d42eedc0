package codec.runtime;

/** Describes a view whose entries a {@link SeenSetHolder} tracks. */
public interface ViewDescriptor {
}
