package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class SerializerRegistryB {

  public static final SchemaFactory FACTORY = new StubSchemaFactoryC();

  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertSerializer.INSTANCE;
  }

}
