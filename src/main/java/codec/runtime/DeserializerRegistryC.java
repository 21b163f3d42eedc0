package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class DeserializerRegistryC {

  public static final SchemaFactory FACTORY = new StubFieldFactory();

  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertDeserializerB.INSTANCE;
  }
}
