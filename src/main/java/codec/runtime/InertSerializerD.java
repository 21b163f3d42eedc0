package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertSerializerD implements Codec {
  public static final Codec INSTANCE = new InertSerializerD();
}
