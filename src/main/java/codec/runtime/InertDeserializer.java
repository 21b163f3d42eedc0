package codec.runtime;

/** A singleton {@link Codec}. */

public final class InertDeserializer implements Codec {
  public static final Codec INSTANCE = new InertDeserializer();
}
