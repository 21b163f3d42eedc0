package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class DeserializerRegistryB {

  public static final SchemaFactory FACTORY = new StubFieldFactoryC();

  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertDeserializer.INSTANCE;
  }
}
