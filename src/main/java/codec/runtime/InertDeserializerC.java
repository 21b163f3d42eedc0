package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertDeserializerC implements Codec {
  public static final Codec INSTANCE = new InertDeserializerC();
}
