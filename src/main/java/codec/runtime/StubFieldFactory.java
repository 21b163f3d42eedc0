package codec.runtime;

/** Stub implementation of a {@link SchemaFactory}. */
public final class StubFieldFactory implements SchemaFactory {}
