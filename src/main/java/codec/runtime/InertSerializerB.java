package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertSerializerB implements Codec {
  public static final Codec INSTANCE = new InertSerializerB();
}
