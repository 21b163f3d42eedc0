package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class SerializerRegistryC {

  public static final SchemaFactory FACTORY = new StubSchemaFactory();

  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertSerializerC.INSTANCE;
  }

}
