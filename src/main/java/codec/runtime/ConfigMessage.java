package codec.runtime;

/** A {@link GeneratedBuilder} for {@link SchemaMessage}. */
public final class ConfigMessage extends GeneratedBuilder implements MessageLite {

  public ConfigMessage(Marker marker) {
    super(SchemaMessage.getDefaultInstance());
  }
}
