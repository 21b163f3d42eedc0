package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class SerializerRegistry {
  public static final SchemaFactory FACTORY = new StubSchemaFactoryB();


  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertSerializerB.INSTANCE;
  }

}
