package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertSerializerC implements Codec {
  public static final Codec INSTANCE = new InertSerializerC();
}
