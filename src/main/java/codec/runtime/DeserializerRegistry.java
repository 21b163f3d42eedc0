package codec.runtime;

/** Holds a {@link SchemaFactory} and a shared {@link Codec}. */
public final class DeserializerRegistry {

  public static final SchemaFactory FACTORY = new StubFieldFactoryB();

  /** Returns the shared {@link Codec}. */
  public static Codec getFactory() {
    return InertDeserializerC.INSTANCE;
  }
}
