package codec.runtime;

/** A singleton {@link Codec}. */
public final class InertSerializer implements Codec {
  public static final Codec INSTANCE = new InertSerializer();
}
