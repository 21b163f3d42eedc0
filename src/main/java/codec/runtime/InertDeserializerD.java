package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertDeserializerD implements Codec {
  public static final Codec INSTANCE = new InertDeserializerD();
}
