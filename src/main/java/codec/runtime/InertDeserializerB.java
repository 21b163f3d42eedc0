package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertDeserializerB implements Codec {
  public static final Codec INSTANCE = new InertDeserializerB();
}
